/*
 * A table model: its name, connection alias and field class.
 */
package com.fs.db.interfaces;

import com.fs.db.DbAlias;

public interface ModelInterface {

	public String getName();

	public DbAlias getAlias();

	public void setAlias(DbAlias alias);

	public Class<?> getFields();

}
