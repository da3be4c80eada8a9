package com.fs.db;

/**
 * The section of setting_config.json "databases" whose connection a model uses.
 */
public class DbAlias {

	private final String section;

	public DbAlias(String section) {
		this.section = section;
	}

	public String privateAlias() {
		return section;
	}

	@Override
	public String toString() {
		return section;
	}

}
