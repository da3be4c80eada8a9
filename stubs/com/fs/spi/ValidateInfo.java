// Stands in for the maker's com.fs.spi.ValidateInfo (not available): outcome of a check.
package com.fs.spi;

public class ValidateInfo {
	private final boolean valid;
	// what failed, e.g. the missing parameter name
	public String info;

	public ValidateInfo(boolean valid) {
		this.valid = valid;
	}

	public boolean isValid() {
		return valid;
	}
}
