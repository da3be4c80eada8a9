// Stand-in for the moleculer-java-web API gateway (outside code that can't be had here).
package services.moleculer.web.router;

import java.util.ArrayList;
import java.util.List;

import services.moleculer.web.RequestProcessor;
import services.moleculer.web.WebRequest;
import services.moleculer.web.WebResponse;
import services.moleculer.web.middleware.HttpMiddleware;

// A path prefix with its white list and middlewares
public class Route {

	protected final String path;
	protected MappingPolicy mappingPolicy = MappingPolicy.RESTRICT;
	protected final List<String> whiteList = new ArrayList<>();
	protected final List<HttpMiddleware> middlewares = new ArrayList<>();

	public Route() { this(""); }
	public Route(String path) { this.path = path == null ? "" : path.replaceAll("/+$", ""); }

	public String getPath() { return path; }

	public Route addToWhiteList(String... patterns) {
		whiteList.addAll(List.of(patterns));
		return this;
	}

	public Route use(HttpMiddleware... list) {
		middlewares.addAll(List.of(list));
		return this;
	}

	public Route setMappingPolicy(MappingPolicy mappingPolicy) {
		this.mappingPolicy = mappingPolicy;
		return this;
	}

	// Does this route take the request path?
	public boolean matches(String requestPath) {
		return path.isEmpty() || requestPath.equals(path) || requestPath.startsWith(path + "/");
	}

	// May this route call the action ("**" = all, "svc.*" = prefix)?
	public boolean isAllowed(String action) {
		if (mappingPolicy == MappingPolicy.ALL) {
			return true;
		}
		for (String p : whiteList) {
			if (p.equals("**") || p.equals(action)
					|| (p.endsWith("*") && action.startsWith(p.substring(0, p.indexOf('*'))))) {
				return true;
			}
		}
		return false;
	}

	// Runs the middlewares (last added is outermost) around the inner handler
	public void service(WebRequest req, WebResponse rsp, RequestProcessor inner) throws Exception {
		RequestProcessor chain = inner;
		for (HttpMiddleware m : middlewares) {
			RequestProcessor next = chain;
			chain = (q, r) -> m.service(q, r, next);
		}
		chain.service(req, rsp);
	}
}
