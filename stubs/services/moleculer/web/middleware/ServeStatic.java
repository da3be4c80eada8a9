// Stand-in for the moleculer-java-web API gateway (outside code that can't be had here).
package services.moleculer.web.middleware;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import services.moleculer.web.RequestProcessor;
import services.moleculer.web.WebRequest;
import services.moleculer.web.WebResponse;

// Serves GET/HEAD files from a class path folder, passes on when not found
public class ServeStatic implements HttpMiddleware {

	protected final String urlPath, root;

	public ServeStatic(String urlPath, String classpathRoot) {
		this.urlPath = urlPath;
		this.root = ("/" + classpathRoot + "/").replaceAll("/+", "/");
	}

	@Override
	public void service(WebRequest req, WebResponse rsp, RequestProcessor next) throws Exception {
		String path = req.getPath();
		String method = req.getMethod();
		if ((method.equals("GET") || method.equals("HEAD")) && path.startsWith(urlPath)) {
			String file = path.substring(urlPath.length()).replaceFirst("^/+", "");
			URL url = file.isEmpty() || file.endsWith("/") || file.contains("..") ? null : ServeStatic.class.getResource(root + file);
			if (url != null && !("file".equals(url.getProtocol()) && new File(url.toURI()).isDirectory())) {
				try (InputStream in = url.openStream()) {
					rsp.setStatus(200);
					rsp.setHeader("Content-Type", contentType(file));
					rsp.setBody(in.readAllBytes());
				}
				return;
			}
		}
		next.service(req, rsp);
	}

	// By the JDK's table, text types in UTF-8
	protected String contentType(String file) {
		String type = URLConnection.guessContentTypeFromName(file);
		if (type == null) {
			type = file.endsWith(".ico") ? "image/x-icon" : file.endsWith(".woff2") ? "font/woff2" : "application/octet-stream";
		}
		return type.startsWith("text/") || type.endsWith("json") ? type + "; charset=utf-8" : type;
	}
}
