// Stands in for the maker's com.fs.spi.FormatterInterface (not available): turns a field value into its output form.
package com.fs.spi;

public interface FormatterInterface {
	Object format(String key, Object value, Object source) throws Exception;
}
