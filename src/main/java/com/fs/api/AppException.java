package com.fs.api;

/**
 * An error answered to the caller with its own code and HTTP status.
 */
public class AppException extends Exception {

	private final String code;

	private final int status;

	public AppException(String message, String code, int status) {
		super(message);
		this.code = code;
		this.status = status;
	}

	public String getCode() {
		return code;
	}

	public int getStatus() {
		return status;
	}

}
