// Stands in for the maker's com.fs.spi.DataTableResultSet (not available): the rows read from one table.
package com.fs.spi;

import java.util.Map;

import lombok.Getter;

@Getter
public class DataTableResultSet {
	private final String tableName;
	private final RecordSet<Map<String, Object>> resultSet;
	private final String category;

	// the category defaults to the table name
	public DataTableResultSet(String tableName, RecordSet<Map<String, Object>> resultSet) {
		this(tableName, resultSet, tableName);
	}

	public DataTableResultSet(String tableName, RecordSet<Map<String, Object>> resultSet, String category) {
		this.tableName = tableName;
		this.resultSet = resultSet;
		this.category = category;
	}
}
