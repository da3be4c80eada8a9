// Stand-in for the moleculer-java-web API gateway (outside code that can't be had here).
package services.moleculer.web.middleware;

import services.moleculer.web.RequestProcessor;
import services.moleculer.web.WebRequest;
import services.moleculer.web.WebResponse;

// Answers 404 to everything that reaches it
public class NotFound implements HttpMiddleware {

	@Override
	public void service(WebRequest req, WebResponse rsp, RequestProcessor next) {
		rsp.sendError(404, "Not found: " + req.getPath());
	}
}
