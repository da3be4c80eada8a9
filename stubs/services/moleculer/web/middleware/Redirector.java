// Stand-in for the moleculer-java-web API gateway (outside code that can't be had here).
package services.moleculer.web.middleware;

import services.moleculer.web.RequestProcessor;
import services.moleculer.web.WebRequest;
import services.moleculer.web.WebResponse;

// Redirects exactly one path to a location
public class Redirector implements HttpMiddleware {

	protected final String path, location;
	protected final int status;

	public Redirector(String path, String location, int status) {
		this.path = path;
		this.location = location;
		this.status = status;
	}

	@Override
	public void service(WebRequest req, WebResponse rsp, RequestProcessor next) throws Exception {
		if (!path.equals(req.getPath())) {
			next.service(req, rsp);
			return;
		}
		rsp.setStatus(status);
		rsp.setHeader("Location", location);
	}
}
