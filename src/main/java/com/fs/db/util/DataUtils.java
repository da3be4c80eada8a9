/*
 * Turns query result sets into key-to-text lookup maps and prepares language-aware table settings.
 * createDataEntity runs createMapEntities once per result set and files each map under its table
 * name or a configured category name. getSettings loads each named DataTableSetting through
 * SettingConfig, then picks the English or Thai display column from the request language, which
 * getDefaultLanguage takes from the tree's "language" field, then the meta "headers", then the
 * global DEFAULT_LANGUAGE.
 */
package com.fs.db.util;

import com.fs.api.VerifyException;
import com.fs.api.interfaces.TokenKeyable;
import com.fs.bean.util.GlobalVariable;
import com.fs.spi.DataMapSetting;
import com.fs.spi.DataTableResultSet;
import com.fs.spi.DataTableSetting;
import com.fs.spi.RecordSet;

import io.datatree.Tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataUtils {
	
	public static Map<String,Map<String,Object>> createDataEntity(DataTableResultSet [] records,DataMapSetting setting){
		Map<String,Map<String,Object>> result = new LinkedHashMap<>();
		// Entries are keyed by name, so a later set with the same name replaces an earlier one;
		// with a non-blank category name every set shares one key and only the last is kept.
		for(DataTableResultSet r:records) {
			Map<String,Object> map = createMapEntities(r.getResultSet(),setting);
			String tablename = r.getTableName();
			if(setting.getCategoryName()!=null && setting.getCategoryName().trim().length() > 0) {
				tablename = setting.getCategoryName();
			}
			result.put(tablename, map);
		}
		return result;
	}
	
	public static Map<String,Object> createMapEntities(RecordSet<Map<String,Object>> rs,DataMapSetting setting){
		Map<String,Object> map = new LinkedHashMap<>();
		for(Map<String,Object> row:rs.getRows()) {
			boolean valid = true;
			// Group columns are concatenated in order, skipping nulls: with columns A="x", B=null
			// and C="1" the result is "x1", which must equal the group id ignoring case for the
			// row to be kept.
			StringBuilder type = new StringBuilder();
			if(setting.getGroupNames() !=null) {
				for(String g:setting.getGroupNames()) {
					Object gv = row.get(g);
					if(gv !=null) {
						type.append(gv.toString());
					}
				}
			}
			if(setting.getGroupId()!=null) {
				valid = setting.getGroupId().equalsIgnoreCase(type.toString());
			}
			if(valid) {
				Object key = row.get(setting.getKeyName());
				StringBuilder values = new StringBuilder();
				for(String v:setting.getValueNames()) {
					Object rv = row.get(v);
					if(rv!=null) values.append(rv);
				}
				// Value columns are joined with no separator, and a repeated key keeps the value
				// from the later row.
				map.put(key.toString(), values.toString());
			}
			
		}
		return map;
	}
	
	public static String getDefaultLanguage(Tree data) {
		String language = data.get("language",(String)null);
		// A blank field counts as missing, so the headers are consulted next.
		if(language == null || language.trim().length() <=0) {
			Tree headers = data.getMeta().get("headers");
			if(headers != null) {
				language = headers.get("language",(String)null);
			}
			
		}
		if(language ==null || language.trim().length() <=0) {
			language = (String) GlobalVariable.getVariable("DEFAULT_LANGUAGE", "EN");
			// Guards against the global variable being set to an empty value.
			if(language==null || language.trim().length() ==0) {
				language = "EN";
			}
		}
		return language;
	}
	public static DataTableSetting getSetting(String name) throws Exception {
		return SettingConfig.getCategory(name, DataTableSetting.class);
	}
	
	public static List<DataTableSetting> getSettings(Tree data,TokenKeyable token, String ... names) throws Exception {
		List<DataTableSetting> results = new ArrayList<DataTableSetting>();
		boolean eng = isEnglish(data);
		for(String name:names) {
			DataTableSetting setting = getSetting(name);
			if(setting==null) {
				throw new VerifyException("Setting not found (" + name + ")", 406, -16062);
			}
			// Falls back to the fixed column names "nameen" and "nameth" when the setting leaves
			// them blank.
			String nameen = (setting.getNameen()!=null && setting.getNameen().trim().length() > 0)?setting.getNameen():"nameen";
			String nameth = (setting.getNameth()!=null && setting.getNameth().trim().length() > 0)?setting.getNameth():"nameth";
			String valuename = eng?nameen:nameth;
			
			// The site filter is added only when the setting asks for it and a token is present.
			if(setting.isCheckSite() && token!=null) {
				setting.setAddonFilters(" site = '" + token.getSite() + "' ");
			}
			// An explicit order is kept; otherwise rows are ordered by the chosen language column.
			if(setting.getOrderFields()==null || setting.getOrderFields().trim().length() ==0) {
				setting.setOrderFields(valuename);
			}
			// Only a single value column is swapped for the language column; multi-column value
			// lists stay as configured.
			if(setting.getSetting()!=null && 
			   setting.getSetting().getValueNames() != null && 
			   setting.getSetting().getValueNames().length==1) {
				setting.getSetting().setValueNames(valuename);
			}
			
			results.add(setting);
		}
		return results;
	}
	
	public static boolean isEnglish(Tree data) {
		return isLanguage(data,"EN");
	}
	
	public static boolean isLanguage(Tree data,String language) {
		// A blank language never matches, whatever the request carries.
		if(language ==null || language.trim().length() == 0) {
			return false;
		}else {
			return language.equalsIgnoreCase(getDefaultLanguage(data));
		}
	}
	
	public static boolean isThai(Tree data) {
		return isLanguage(data,"TH");
	}
}
