package com.bridetra.platform.netresponse;

/**
 * A server's reply.
 */
public class BaseResult {
}
