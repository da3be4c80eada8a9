/*
 * Holds the head that BaseServe turns into meta "head"; Lombok generates getters and setters for
 * each field.
 */
package com.fs.api.util;

import com.fs.api.interfaces.Headerable;

import lombok.Data;

/**
 * The default head: model, method, errorcode, errorflag, errordesc and records.
 */
@Data
public class APIModel implements Headerable {

	private String model;

	private String method;

	/**
	 * These defaults mean success until composeError sets the code, flag "Y" and description.
	 */
	private String errorcode = "0";

	private String errorflag = "N";

	private String errordesc;

	private int records;

	public static Headerable getDefaultHeaderable() {
		return new APIModel();
	}

	@Override
	public void obtain(String model, String method) {
		this.model = model;
		this.method = method;
	}

	@Override
	public void composeComplete(int records) {
		this.records = records;
	}

	public void composeError(String errorcode, String errordesc) {
		this.errorcode = errorcode;
		this.errorflag = "Y";
		this.errordesc = errordesc;
	}

}
