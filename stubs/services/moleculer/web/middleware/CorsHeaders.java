// Stand-in for the moleculer-java-web API gateway (outside code that can't be had here).
package services.moleculer.web.middleware;

import java.util.LinkedHashMap;
import java.util.Map;

import services.moleculer.web.RequestProcessor;
import services.moleculer.web.WebRequest;
import services.moleculer.web.WebResponse;

// Adds the CORS headers to every answer of the route (null/empty/0 values are left out)
public class CorsHeaders implements HttpMiddleware {

	protected final Map<String, String> headers = new LinkedHashMap<>();

	public CorsHeaders(String origin, String methods, String headers, String exposeHeaders, boolean credentials, int maxAge) {
		put("Access-Control-Allow-Origin", origin);
		put("Access-Control-Allow-Methods", methods);
		put("Access-Control-Allow-Headers", headers);
		put("Access-Control-Expose-Headers", exposeHeaders);
		put("Access-Control-Allow-Credentials", credentials ? "true" : null);
		put("Access-Control-Max-Age", maxAge > 0 ? String.valueOf(maxAge) : null);
	}

	protected void put(String name, String value) {
		if (value != null && !value.isEmpty()) {
			headers.put(name, value);
		}
	}

	@Override
	public void service(WebRequest req, WebResponse rsp, RequestProcessor next) throws Exception {
		headers.forEach(rsp::setHeader);
		next.service(req, rsp);
	}
}
