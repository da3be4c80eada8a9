// Stands in for the maker's com.fs.spi.DataResult (not available): a named record set.
package com.fs.spi;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DataResult<T> {
	private final String name;
	private final RecordSet<T> resultSet;
}
