package com.fs.api.interfaces;

/**
 * The head of every answer: which model and method answered, how many records, and any error.
 */
public interface Headerable {

	public void obtain(String model, String method);

	public void composeComplete(int records);

}
