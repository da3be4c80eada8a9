// Stands in for the maker's com.fs.spi.RecordSet (not available): rows of a query or the count of an update.
package com.fs.spi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordSet<T> {
	private final List<T> rows;
	private final int updateCount;

	public RecordSet(List<T> rows) {
		this(rows, 0);
	}

	private RecordSet(List<T> rows, int updateCount) {
		this.rows = rows == null ? new ArrayList<>() : rows;
		this.updateCount = updateCount;
	}

	public static <T> RecordSet<T> emptySet() {
		return new RecordSet<>(new ArrayList<>());
	}

	// empty payload, e.g. the answer to a CORS preflight
	public static Map<String, Object> emptyMap() {
		return new HashMap<>();
	}

	// result of an update: no rows, only the affected count
	public static <T> RecordSet<T> recordSet(int updateCount) {
		return new RecordSet<>(new ArrayList<>(), updateCount);
	}

	// not a getter name, so JSON writers skip it
	public boolean hasRows() {
		return !rows.isEmpty();
	}

	// same list as getRows(), under a non-getter name
	public List<T> rows() {
		return rows;
	}

	public List<T> getRows() {
		return rows;
	}

	// number of rows held
	public int getRecords() {
		return rows.size();
	}

	public int getUpdateCount() {
		return updateCount;
	}
}
