// Stands in for the maker's com.fs.bean.util.GlobalVariable (not available): settings from properties or environment.
package com.fs.bean.util;

public class GlobalVariable {
	private GlobalVariable() {
	}

	public static String getVariable(String name) {
		return getVariable(name, null);
	}

	// system property, then environment, then the default
	public static String getVariable(String name, String defaultValue) {
		String value = System.getProperty(name);
		if (value == null) {
			value = System.getenv(name);
		}
		return value == null ? defaultValue : value;
	}
}
