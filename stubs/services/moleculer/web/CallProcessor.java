// Stand-in for the moleculer-java-web API gateway (outside code that can't be had here).
package services.moleculer.web;

import io.datatree.Tree;
import services.moleculer.web.router.Route;

// Hook called before and after an action call
@FunctionalInterface
public interface CallProcessor {
	void onCall(Route route, WebRequest req, WebResponse rsp, Tree data) throws Exception;
}
