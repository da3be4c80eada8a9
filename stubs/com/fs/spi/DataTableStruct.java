// Stands in for the maker's com.fs.spi.DataTableStruct (not available): a result paired with the setting that read it.
package com.fs.spi;

public class DataTableStruct {
	public final DataTableResultSet resultset;
	public final DataTableSetting setting;

	public DataTableStruct(DataTableResultSet resultset, DataTableSetting setting) {
		this.resultset = resultset;
		this.setting = setting;
	}
}
