// Stands in for the maker's com.fs.spi.DataMapSetting (not available): how table rows become a key/value map.
package com.fs.spi;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@NoArgsConstructor
public class DataMapSetting {
	private String keyName;
	private String[] valueNames;
	private String[] groupNames;
	private String groupId;
	private String categoryName;

	// valueName may list several columns, comma separated
	public DataMapSetting(String keyName, String valueName) {
		this.keyName = keyName;
		if (valueName != null) {
			valueNames = valueName.split(",");
			for (int i = 0; i < valueNames.length; i++) {
				valueNames[i] = valueNames[i].trim();
			}
		}
	}

	public void setValueNames(String... names) {
		valueNames = names;
	}
}
