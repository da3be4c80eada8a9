// Stand-in for the moleculer-java-web API gateway (outside code that can't be had here).
package services.moleculer.web.middleware;

import services.moleculer.web.RequestProcessor;
import services.moleculer.web.WebRequest;
import services.moleculer.web.WebResponse;

// Answers the request itself or passes it on to "next"
@FunctionalInterface
public interface HttpMiddleware {
	void service(WebRequest req, WebResponse rsp, RequestProcessor next) throws Exception;
}
