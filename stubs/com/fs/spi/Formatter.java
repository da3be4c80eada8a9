// Stands in for the maker's com.fs.spi.Formatter (not available): the default field formatter.
package com.fs.spi;

public class Formatter implements FormatterInterface {
	// SQL date/time values become their text; anything else is kept
	@Override
	public Object format(String key, Object value, Object source) throws Exception {
		if (value instanceof java.sql.Date || value instanceof java.sql.Time || value instanceof java.sql.Timestamp) {
			return value.toString();
		}
		return value;
	}
}
