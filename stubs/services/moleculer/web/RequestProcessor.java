// Stand-in for the moleculer-java-web API gateway (outside code that can't be had here).
package services.moleculer.web;

// One step of a route's handler chain
@FunctionalInterface
public interface RequestProcessor {
	void service(WebRequest req, WebResponse rsp) throws Exception;
}
