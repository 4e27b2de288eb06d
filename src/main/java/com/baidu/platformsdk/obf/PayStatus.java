/*
 * Names four payment states: success, fail, cancel and submit.
 */
package com.baidu.platformsdk.obf;

public enum PayStatus {
	success, fail, cancel, submit
}
