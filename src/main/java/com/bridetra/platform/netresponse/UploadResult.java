/*
 * Carries an upload reply's raw text; getErrorString returns that text, and NetManager builds this
 * class only from 2xx replies.
 */
package com.bridetra.platform.netresponse;

/**
 * The upload server's reply; its text goes to the page as it is.
 */
public class UploadResult extends BaseResult {
	private final String errorString;

	public UploadResult(String reply) {
		this.errorString = reply;
	}

	public String getErrorString() {
		return errorString;
	}
}
