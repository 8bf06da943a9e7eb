/*
 * Carries a non-OK reply status from the HUB as an IOException, with a message looked up from the
 * status code and the raw code kept for callers.
 */
package com.mirivo.api.hub;

import java.io.IOException;

/**
 * HUB exception class implementation.
 */
public class HUBException extends IOException {

	private static final long serialVersionUID = 4437570561412800014L;

	private final int mStatusCode;

	public HUBException(int statusCode) {
		super(getDescription(statusCode));
		mStatusCode = statusCode;
	}

	/**
	 * Get status code.
	 * @return status code of the exception.
	 */
	public int getStatusCode() {
		return mStatusCode;
	}

	private static String getDescription(int statusCode) {
		String s;

		switch (statusCode) {
			case HUB.STATUS_NO_RESPONSE:
				s = "No response from device";
				break;
				
			case HUB.STATUS_NO_DATA:
				s = "No data available";
				break;
	
			case HUB.STATUS_INVALID_COMMAND:
				s = "Invalid command code";
				break;
	
			case HUB.STATUS_SYNTAX_ERROR:
				s = "Syntax error";
				break;

			case HUB.STATUS_INVALID_PARAMETER:
				s = "Wrong command parameter";
				break;

			default:
				// Codes not listed, including STATUS_OK, get a generic message with the number.
				s = "Unknow status code " + statusCode;
		}

		return s;
	}
}
