// Stands in for the maker's com.fs.bean.misc.ExecuteStatement (not available): an SQL text built piece by piece.
package com.fs.bean.misc;

public class ExecuteStatement {
	protected final StringBuilder sql = new StringBuilder();

	public void append(String text) {
		sql.append(text);
	}

	public void clear() {
		sql.setLength(0);
	}

	@Override
	public String toString() {
		return sql.toString();
	}
}
