// Stand-in for the moleculer-java-web API gateway (outside code that can't be had here).
package services.moleculer.web;

import java.util.Iterator;
import java.util.Map;

// An incoming HTTP request (header names in lower case)
public class WebRequest {

	protected final String method, path, query, address;
	protected final Map<String, String> headers;
	protected final byte[] body;

	public WebRequest(String method, String path, String query, String address, Map<String, String> headers, byte[] body) {
		this.method = method;
		this.path = path;
		this.query = query;
		this.address = address;
		this.headers = headers;
		this.body = body;
	}

	public String getMethod() { return method; }
	public String getPath() { return path; }
	public String getQuery() { return query; } // raw query string or null
	public String getAddress() { return address; } // caller's IP
	public Iterator<String> getHeaders() { return headers.keySet().iterator(); }
	public String getHeader(String name) { return name == null ? null : headers.get(name.toLowerCase()); }
	public byte[] getBody() { return body; }
}
