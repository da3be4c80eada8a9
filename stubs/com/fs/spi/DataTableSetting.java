// Stands in for the maker's com.fs.spi.DataTableSetting (not available): how to read a lookup table.
package com.fs.spi;

import io.datatree.Tree;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

// field names match the settings JSON read by Gson
@Getter
@Setter
@ToString
@NoArgsConstructor
public class DataTableSetting {
	private String tableName;
	private String keyField;
	private String captionFields;
	private String addonFields;
	private String addonTables;
	private String addonFilters;
	private String orderFields;
	private String section;
	private boolean checkActive = true;
	private boolean checkSite;
	private String nameen;
	private String nameth;
	private DataMapSetting setting;

	// from request params
	public DataTableSetting(Tree params) {
		tableName = params.get("tablename", (String) null);
		keyField = params.get("keyfield", (String) null);
		captionFields = params.get("valuefield", (String) null);
		orderFields = params.get("orderfield", (String) null);
		section = params.get("section", (String) null);
	}
}
