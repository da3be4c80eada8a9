// Stands in for the maker's com.fs.spi.DataTable (not available): an action's data set, entity and render hints.
package com.fs.spi;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DataTable<T> {
	private final String action;
	private final Map<String, Object> dataset;
	private final T entity;
	private final String renderer;
	private final Map<String, Object> metaset;
	private final String error;
}
