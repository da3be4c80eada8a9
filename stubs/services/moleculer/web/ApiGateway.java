// Stand-in for the moleculer-java-web API gateway (outside code that can't be had here).
package services.moleculer.web;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.datatree.Tree;
import services.moleculer.error.ServiceNotFoundError;
import services.moleculer.service.Service;
import services.moleculer.web.router.Route;
import services.moleculer.web.template.FreeMarkerEngine;

// Maps HTTP requests to actions: <route path>/<service>/<action> -> "service.action"
public class ApiGateway extends Service {

	protected final List<Route> routes = new CopyOnWriteArrayList<>();
	protected CallProcessor beforeCall, afterCall;
	protected FreeMarkerEngine templateEngine;

	public ApiGateway() { super("api"); }

	public Route addRoute(Route route) {
		routes.add(route);
		return route;
	}

	public void setBeforeCall(CallProcessor beforeCall) { this.beforeCall = beforeCall; }
	public void setAfterCall(CallProcessor afterCall) { this.afterCall = afterCall; }
	public void setTemplateEngine(FreeMarkerEngine templateEngine) { this.templateEngine = templateEngine; }

	// Entry point of the HTTP server (blocks the calling thread)
	public void service(WebRequest req, WebResponse rsp) throws Exception {
		// Among the routes that match, the one with the longest path takes the request (the first added on a tie)
		Route route = routes.stream().filter(r -> r.matches(req.getPath())).max(Comparator.comparingInt(r -> r.getPath().length())).orElse(null);
		if (route != null) {
			route.service(req, rsp, (q, r) -> callAction(route, q, r));
		} else {
			rsp.sendError(404, "Not found: " + req.getPath());
		}
	}

	@SuppressWarnings("unchecked")
	protected void callAction(Route route, WebRequest req, WebResponse rsp) {
		String[] parts = req.getPath().substring(route.getPath().length()).replaceAll("^/+|/+$", "").split("/");
		String action = parts.length == 2 ? parts[0] + "." + parts[1] : null;
		if (action == null || parts[0].isEmpty() || !route.isAllowed(action)) {
			rsp.sendError(404, "Not found: " + req.getPath());
			return;
		}
		try {
			// Query parameters, then the fields of a JSON body (POST/PUT/PATCH)
			Tree params = new Tree();
			Map<String, Object> map = (Map<String, Object>) params.asObject();
			for (String pair : req.getQuery() == null ? new String[0] : req.getQuery().split("&+")) {
				String[] kv = pair.split("=", 2);
				map.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
			}
			String text = new String(req.getBody(), StandardCharsets.UTF_8).trim();
			if (text.startsWith("{") && req.getMethod().matches("POST|PUT|PATCH")) {
				map.putAll((Map<String, Object>) new Tree(text).asObject());
			}

			// Hooks around the call
			if (beforeCall != null) {
				beforeCall.onCall(route, req, rsp, params);
			}
			// In this stub the call waits here and holds the thread serving the request, unlike
			// the moleculer-java-web gateway, which does not block but carries on from the promise
			// the call returns.
			Tree result = broker.call(action, params).waitFor();
			send(route, req, rsp, params, result == null ? new Tree() : result);
		} catch (Throwable error) {
			// An error answers its status with an error head: 404 for a missing action, else 500
			int status = 500;
			Throwable cause = error;
			for (Throwable t = error; t != null; t = t.getCause()) {
				status = t instanceof ServiceNotFoundError ? 404 : status;
				cause = t;
			}
			Tree result = new Tree();
			result.getMeta().put("$statusCode", status).putMap("head").put("model", parts[0]).put("method", parts[1])
					.put("errorcode", String.valueOf(status)).put("errorflag", "Y").put("errordesc", cause.getMessage()).put("records", 0);
			try {
				send(route, req, rsp, new Tree(), result);
			} catch (Exception ex) {
				rsp.sendError(status, String.valueOf(cause.getMessage()));
			}
		}
	}

	protected void send(Route route, WebRequest req, WebResponse rsp, Tree params, Tree result) throws Exception {
		if (afterCall != null) {
			afterCall.onCall(route, req, rsp, result);
		}

		// Status: result meta, params meta, 200
		Tree meta = result.getMeta();
		int status = statusOf(meta, statusOf(params.getMeta(), 200));
		rsp.setStatus(status);
		if (status == 204) {
			rsp.setBody(null);
			return;
		}
		String template = meta.get("$template", (String) null);
		if (template != null && templateEngine != null) {
			rsp.setHeader("Content-Type", "text/html; charset=utf-8");
			rsp.setBody(templateEngine.transform(template, result, req.getHeader("language")));
		} else {
			rsp.setHeader("Content-Type", "application/json; charset=utf-8");
			rsp.setBody(result.toString(null, false, false).getBytes(StandardCharsets.UTF_8));
		}
	}

	protected int statusOf(Tree meta, int defaultStatus) {
		Tree code = meta.get("$statusCode");
		return code == null || code.isNull() ? defaultStatus : code.asInteger();
	}

	protected String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
