// Stands in for the maker's com.fs.bean.util.GlobalHandler (not available): opens a resource by URL, class path or file.
package com.fs.bean.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class GlobalHandler {
	private GlobalHandler() {
	}

	// the URL when given, else the class path, else the file; null when none
	public static InputStream getInputStream(String filename, URL url) throws IOException {
		if (url != null) {
			return url.openStream();
		}
		if (filename == null) {
			return null;
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = GlobalHandler.class.getClassLoader();
		}
		InputStream is = loader.getResourceAsStream(filename);
		if (is == null) {
			is = GlobalHandler.class.getResourceAsStream(filename.startsWith("/") ? filename : "/" + filename);
		}
		if (is == null && new File(filename).isFile()) {
			is = new FileInputStream(filename);
		}
		return is;
	}
}
