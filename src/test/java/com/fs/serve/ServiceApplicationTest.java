/*
 * Starts one broker with the HTTP gateway on a free port for the whole class, then checks over
 * real HTTP requests how answers are wrapped in a head and a body, and how CORS, errors, static
 * files and templates behave. The shared broker and base URL are set once in start, used by every
 * test through get and http, and the broker is stopped in stop after all tests. The last two tests
 * start their own brokers on fresh free ports and stop them in finally blocks, so the shared
 * broker is left untouched.
 */
package com.fs.serve;

import static com.fs.TestSupport.http;
import static org.junit.jupiter.api.Assertions.*;

import com.fs.TestSupport;
import com.fs.sample.SampleService;

import io.datatree.Tree;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.http.HttpResponse;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import services.moleculer.ServiceBroker;
import services.moleculer.web.ApiGateway;
import services.moleculer.web.router.Route;

class ServiceApplicationTest {

	/**
	 * Shared by all tests; assigned once in start and stopped in stop.
	 */
	static ServiceBroker broker;
	/**
	 * Root URL of the shared gateway with no trailing slash, so every path appended to it begins
	 * with a slash.
	 */
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// The database is prepared before the broker starts, so the tests below run against a
		// known state.
		TestSupport.prepareDatabase();
		int port = TestSupport.freePort();
		// -p sets the gateway port and -pvp names the packages whose services are loaded; both are
		// listed because the tests call sample actions as well as fetch ones.
		broker = TestSupport.start("-p", String.valueOf(port), "-pvp", "com.fs.serve,com.fs.sample");
		base = "http://localhost:" + port;
	}

	@AfterAll
	static void stop() {
		broker.stop();
	}

	/**
	 * Ignores the status code and parses only the body, so tests that need the status call http
	 * directly.
	 */
	static Tree get(String path) throws Exception {
		return new Tree(http("GET", base + path, null).body());
	}

	@Test
	void helloAnswersHeadAndBody() throws Exception {
		// The action result sits under body, and the head's errorflag N marks success.
		Tree answer = get("/api/fetch/hello?name=Ann");
		assertEquals("Hello Ann", answer.get("body.message", ""));
		assertEquals("N", answer.get("head.errorflag", ""));
	}

	@Test
	void serviceHeadIsKeptAndListBodyCounted() throws Exception {
		// When the action supplies its own head, its model and method fields are kept in the
		// answer.
		Tree own = get("/api/sample/get?x=1");
		assertEquals("sample", own.get("head.model", ""));
		assertEquals("get", own.get("head.method", ""));
		Tree list = get("/api/sample/items");
		// A list result becomes the body array, and the head counts its entries in records, here
		// three.
		assertTrue(list.get("body").isEnumeration());
		assertEquals(3, list.get("head.records", 0));
		// The raw action is answered as its own JSON, with no head or body around it.
		assertEquals("{\"plain\":true}", http("GET", base + "/api/sample/raw", null).body());
	}

	@Test
	void queryBodyAndRequestMetaReachTheAction() throws Exception {
		// The query value q and the JSON body field b are expected to merge into one params tree,
		// while the route, path, method, client address and the tokenkey header reach the action
		// as request data.
		Tree answer = new Tree(http("POST", base + "/api/sample/echo?q=1", "{\"b\":\"2\"}", "content-type", "application/json", "tokenkey", "t1").body());
		assertEquals("1", answer.get("body.params.q", ""));
		assertEquals("2", answer.get("body.params.b", ""));
		assertEquals("/api", answer.get("body.request.route", ""));
		assertEquals("/api/sample/echo", answer.get("body.request.path", ""));
		assertEquals("POST", answer.get("body.request.method", ""));
		assertEquals("127.0.0.1", answer.get("body.request.address", ""));
		assertEquals("t1", answer.get("body.request.headers.tokenkey", ""));
	}

	@Test
	void headerValuesStayOutOfTheLog() throws Exception {
		// The original stream is kept so the finally block restores it even if the request throws;
		// otherwise later tests would log into this buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// With autoflush on, logged lines reach the buffer as they are written, before the
		// assertions read it.
		System.setErr(new PrintStream(log, true));
		try {
			http("GET", base + "/api/fetch/hello?name=Ann", null, "authtoken", "secret-1");
		} finally {
			System.setErr(err);
		}
		// The header name must appear, which also proves the log really went to System.err, so the
		// next check cannot pass just because the log is empty.
		assertTrue(log.toString().contains("authtoken"));
		assertFalse(log.toString().contains("secret-1"));
	}

	@Test
	void corsHeadersAndPreflight() throws Exception {
		HttpResponse<String> rsp = http("GET", base + "/api/fetch/hi", null);
		// Any origin is allowed, credentials are not, and authtoken is among the allowed headers.
		assertEquals("*", rsp.headers().firstValue("access-control-allow-origin").orElse(null));
		assertTrue(rsp.headers().firstValue("access-control-allow-credentials").isEmpty());
		assertTrue(rsp.headers().firstValue("access-control-allow-headers").orElse("").contains("authtoken"));
		// Snapshot of the sample call counter; an unchanged count after the preflight shows that
		// OPTIONS is answered with an empty 204 and never reaches the action.
		int calls = SampleService.CALLS.get();
		HttpResponse<String> preflight = http("OPTIONS", base + "/api/sample/get", null);
		assertEquals(204, preflight.statusCode());
		assertEquals("", preflight.body());
		assertEquals(calls, SampleService.CALLS.get());
	}

	@Test
	void errorsAnswerTheirStatus() throws Exception {
		// An action failure maps to status 500, with errorflag Y and the error message in
		// errordesc.
		HttpResponse<String> error = http("GET", base + "/api/fetch/error", null);
		assertEquals(500, error.statusCode());
		assertEquals("Y", new Tree(error.body()).get("head.errorflag", ""));
		assertEquals("Test Error", new Tree(error.body()).get("head.errordesc", ""));
		// refuse=true makes the sample action refuse, which must surface as 406 with errorcode
		// -1001.
		HttpResponse<String> refused = http("GET", base + "/api/sample/get?refuse=true", null);
		assertEquals(406, refused.statusCode());
		assertEquals("-1001", new Tree(refused.body()).get("head.errorcode", ""));
		// An action the fetch service lacks answers 404.
		assertEquals(404, http("GET", base + "/api/fetch/nothing", null).statusCode());
	}

	@Test
	void staticRoute() throws Exception {
		// The root answers a 307 redirect to the relative location index.html; the page itself is
		// served, and a missing file gives 404.
		HttpResponse<String> root = http("GET", base + "/", null);
		assertEquals(307, root.statusCode());
		assertEquals("index.html", root.headers().firstValue("location").orElse(null));
		assertTrue(http("GET", base + "/index.html", null).body().contains("/api/fetch/hello"));
		assertEquals(404, http("GET", base + "/missing.html", null).statusCode());
	}

	@Test
	void templateRendersBodyAndMessages() throws Exception {
		// The page action is rendered through a template as text/html; trim drops whitespace the
		// template leaves around the paragraph.
		HttpResponse<String> page = http("GET", base + "/api/sample/page?name=Ann", null);
		assertEquals("<p>Welcome Ann</p>", page.body().trim());
		assertTrue(page.headers().firstValue("content-type").orElse("").startsWith("text/html"));
	}

	@Test
	void routeAddedBySettingAnswers() throws Exception {
		// A second broker on its own port, so the route added here cannot affect the shared one.
		int port = TestSupport.freePort();
		ServiceApplication sa = new ServiceApplication();
		sa.readArguments(new String[] { "-p", String.valueOf(port) });
		// The callback gets the gateway before startup; /rest whitelists only fetch actions, so
		// health.check under /rest answers 404.
		sa.settingGateway(gateway -> gateway.addRoute(new Route("/rest")).addToWhiteList("fetch.*"));
		ServiceBroker other = sa.startupApplication();
		try {
			assertEquals("Hello Set", new Tree(http("GET", "http://localhost:" + port + "/rest/fetch/hello?name=Set", null).body()).get("body.message", ""));
			assertEquals(404, http("GET", "http://localhost:" + port + "/rest/health/check", null).statusCode());
		} finally {
			other.stop();
		}
	}

	@Test
	void optionsApiPathNoCorsNoGateway() throws Exception {
		int port = TestSupport.freePort();
		// -ap moves the API route to /x, and -cors false removes the CORS headers from answers.
		ServiceBroker other = TestSupport.start("-p", String.valueOf(port), "-ap", "/x", "-cors", "false");
		try {
			HttpResponse<String> rsp = http("GET", "http://localhost:" + port + "/x/fetch/hello?name=X", null);
			assertEquals("Hello X", new Tree(rsp.body()).get("body.message", ""));
			assertTrue(rsp.headers().firstValue("access-control-allow-origin").isEmpty());
		} finally {
			other.stop();
		}
		// Captures whatever gateway the setting callback is handed.
		AtomicReference<ApiGateway> handed = new AtomicReference<>();
		// With false no HTTP listener is started, yet the callback still receives a gateway and
		// actions still answer through the broker; the port reused here is the one just freed.
		ServiceApplication sa = new ServiceApplication(false);
		sa.setPort(port);
		sa.settingGateway(handed::set);
		ServiceBroker quiet = sa.startupApplication();
		try {
			assertNotNull(handed.get());
			assertEquals("Hello Q", TestSupport.call(quiet, "fetch.hello", new Tree().put("name", "Q")).get("message", ""));
			// A ConnectException rather than a 404 shows that nothing listens on the port at all.
			assertThrows(ConnectException.class, () -> http("GET", "http://localhost:" + port + "/x/fetch/hello", null));
		} finally {
			quiet.stop();
		}
	}

}
