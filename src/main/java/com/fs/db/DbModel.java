package com.fs.db;

import com.fs.db.interfaces.ModelInterface;

/**
 * A table by name; without an alias it uses the DEFAULT section.
 */
public class DbModel implements ModelInterface {

	private final String name;

	private DbAlias alias;

	public DbModel(String name) {
		this(name, new DbAlias("DEFAULT"));
	}

	public DbModel(String name, DbAlias alias) {
		this.name = name;
		this.alias = alias;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DbAlias getAlias() {
		return alias;
	}

	@Override
	public void setAlias(DbAlias alias) {
		this.alias = alias;
	}

	@Override
	public Class<?> getFields() {
		return null;
	}

}
