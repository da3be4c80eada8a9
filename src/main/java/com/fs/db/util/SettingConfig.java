/*
 * Holds one process-wide JSON settings object that is filled when the class initializes and merged
 * into on every reload. reload() first tries a location from the "setting.config" property or the
 * SETTING_CONFIG variable, which is either a file or a directory holding the file. If that fails,
 * it asks GlobalHandler for the file, with an optional URL and a file name that the
 * "setting.filename" property can override. reload(InputStream) parses the stream and merges its
 * top-level keys into the object. The getters read those keys, and the entries under "categories"
 * can be converted into typed objects with Gson.
 */
package com.fs.db.util;

import com.fs.bean.util.GlobalHandler;
import com.fs.dev.Console;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class SettingConfig implements Serializable {
	
	/**
	 * Keys only accumulate: a key absent from a later stream keeps its earlier value.
	 */
	private static JSONObject config = new JSONObject();
	
	private SettingConfig() {}
	
	static {
		// Runs once, on first use of the class, so settings are present before any getter returns.
		reload();
	}
	
	/**
	 * Returns true once a stream was handed to reload(InputStream), even if its content fails to
	 * parse, because that method logs parse errors instead of throwing.
	 */
	private static boolean loadConfig(String filename) {
		boolean found = false;
		String propname = "setting.config";
		
		String filedir = System.getProperty(propname);
		if(filedir==null || filedir.trim().length() <=0) {
			filedir = System.getenv("SETTING_CONFIG");
		}
		try {
			if(filedir!=null) {
				File f = new File(filedir);
				if(f.exists()) {
					if(f.isDirectory()) {
						// For a directory the given file name is appended; a plain file path is
						// read as is.
						String fullfilename = filedir + File.separator + filename;
						Console.out.println("loading " + fullfilename);
						try(InputStream is = new FileInputStream(fullfilename)){
							reload(is);
							found = true;
						}
						
					}else {
						Console.out.println("loading " + filedir);
						try(InputStream is = new FileInputStream(filedir)){
							reload(is);
							found = true;
						}
					}
				}
				
			}
		}catch(Exception ex) {
			// Open or read failures are only logged and leave found false, so the caller moves on
			// to its fallback.
			Console.out.print(ex);
			Console.out.println(ex.getMessage());
		}
		return found;
	}
	
	public static JSONObject getCategories(){
		JSONObject o = (JSONObject) getObject("categories");
		if(o==null) {
			// The empty object is not stored, so callers get a fresh map that is not part of the
			// shared settings.
			o = new JSONObject();
		}
		return o;
	}
	
	public static Object getCategory(String key){
		return getCategories().get(key);
		
	}
	
	public static <T> T getCategory(String key,Class<T> clazz) throws Exception {
		Object object = getCategory(key);
		if(object!=null) {
			Gson gson = new Gson();
			// The entry is serialized back to JSON text, and Gson maps its fields onto clazz; a
			// missing key gives null.
			return gson.fromJson(object.toString(), clazz);
		}else {
			return null;
		}
	}
	
	public static JSONObject getJSONObject() {
		// Returns the shared map itself, so changes made by a caller affect every later lookup.
		return config;
	}
	
	public static Object getObject(String key) {
		return config.get(key);
	}
	
	public static <T> T getObject(String key,Class<T> clazz) throws Exception {
		Object object = getObject(key);
		if(object!=null) {
			Gson gson = new Gson();
			return gson.fromJson(object.toString(), clazz);
		}else {
			return null;
		}
	}
	
	public static synchronized void reload() {
		String filename = "setting_config.json";
		String propname = "setting.config";
		try {
			boolean found = loadConfig(filename);
			if(!found) {
				Console.out.println("Warning! property '" + propname + "' is unspecified");
				URL url = null;
				String configUrl = System.getProperty(propname + ".url");
				if(configUrl==null) {
					configUrl = System.getenv("SETTING_CONFIG_URL");
				}
				if(configUrl!=null) {
					try {
						// A malformed URL is logged and leaves url null.
						url = new URL(configUrl);
					}catch(Exception ex) {
						Console.out.print(ex);
					}
				}
				
				String settingfile = System.getProperty("setting.filename");
				if(settingfile != null && settingfile.trim().length() > 0) {
					filename = settingfile;
				}
				Console.out.println("Try to load '" + filename + "'");
				// The stream is closed once its contents have been merged.
				try(InputStream is = GlobalHandler.getInputStream(filename,url)){
					reload(is);
				}
			}
		}catch(Exception ex) {
			Console.out.print(ex);
			Console.out.println(ex.getMessage());
		}
	}

	
	public static synchronized void reload(InputStream is)
	{
		// A null stream leaves the current settings unchanged.
		if(is == null) return;
		try{
			try (ByteArrayOutputStream bout = new ByteArrayOutputStream()){
				// The whole stream is first copied into memory in 8 KB chunks, and then parsed
				// from that copy.
				byte [] buf = new byte[8192];
				int count;
				while((count=is.read(buf))!= -1) {
					bout.write(buf, 0, count);
				}
				
				try{
					JSONParser parser = new JSONParser();
					try(ByteArrayInputStream bis = new ByteArrayInputStream(bout.toByteArray())){
						try(InputStreamReader ins = new InputStreamReader(bis)){
							try (BufferedReader br = new BufferedReader(ins)){
								// A top-level JSON array fails this cast; the error is caught
								// below and config is left as it was.
								JSONObject json = (JSONObject) parser.parse(br);
								// merge into the existing settings, keys from this stream win
								if(json !=null) {
							       config.putAll(json);
								}
							    Console.out.println(config);

							}
						}
					}
				}catch(Exception ex){
					// Parse errors are only printed, so the caller cannot tell whether anything
					// was merged.
					Console.out.println(ex.toString());
				}
				


			}
		}
		catch(Exception ex){
			Console.out.print(ex);
		}
	}
}
