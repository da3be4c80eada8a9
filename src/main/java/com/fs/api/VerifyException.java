package com.fs.api;

/**
 * A request refused by a check, with its HTTP status and numeric error code.
 */
public class VerifyException extends AppException {

	public VerifyException(String message, int status, int errorcode) {
		super(message, String.valueOf(errorcode), status);
	}

}
