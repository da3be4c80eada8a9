// Stand-in for the moleculer-java-web API gateway (outside code that can't be had here).
package services.moleculer.web.netty;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import services.moleculer.ServiceBroker;
import services.moleculer.service.Service;
import services.moleculer.web.ApiGateway;
import services.moleculer.web.WebRequest;
import services.moleculer.web.WebResponse;

// HTTP listener (JDK HttpServer) that hands each request to the "api" gateway service
public class NettyServer extends Service {

	protected final int port;
	protected HttpServer server;
	protected ExecutorService executor;

	public NettyServer(int port) {
		super("server");
		this.port = port;
	}

	@Override
	public void started(ServiceBroker broker) throws Exception {
		super.started(broker);
		// Handlers run on a fixed pool of 16 JDK threads, and each waits for its action to answer,
		// so at most 16 requests are served at once; the library's own server is built on Netty
		// instead.
		executor = Executors.newFixedThreadPool(16);
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		logger.info("HTTP server started on port " + port + ".");
	}

	@Override
	public void stopped() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	protected void handle(HttpExchange exchange) {
		try (exchange) {
			WebResponse rsp = new WebResponse();
			String method = exchange.getRequestMethod().toUpperCase();
			try {
				Map<String, String> headers = new LinkedHashMap<>();
				exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(",", v)));
				URI uri = exchange.getRequestURI();
				WebRequest req = new WebRequest(method, uri.getPath(), uri.getRawQuery(),
						exchange.getRemoteAddress().getAddress().getHostAddress(), headers,
						exchange.getRequestBody().readAllBytes());
				// Looked up per request: the gateway is created after this service
				((ApiGateway) broker.getLocalService("api")).service(req, rsp);
			} catch (Throwable error) {
				logger.warn("Request failed", error);
				rsp.sendError(500, String.valueOf(error.getMessage()));
			}
			Headers out = exchange.getResponseHeaders();
			rsp.getHeaders().forEach(out::set);
			byte[] body = rsp.getBody();
			int status = rsp.getStatus();
			boolean empty = body == null || body.length == 0 || status == 204 || status == 304 || method.equals("HEAD");
			exchange.sendResponseHeaders(status, empty ? -1 : body.length);
			if (!empty) {
				exchange.getResponseBody().write(body);
			}
		} catch (Exception e) {
			logger.warn("Unable to send response", e);
		}
	}
}
