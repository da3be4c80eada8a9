/*
 * prepareDatabase points the settings at the test database, runs schema.sql statement by
 * statement, and then empties the tables the tests use. Test classes call it first in their setup
 * and insert their own rows through execute before they start a broker or build a handler. start
 * runs the application exactly as main would, and call and http reach it through the broker or
 * over HTTP.
 */
package com.fs;

import com.fs.db.util.SettingConfig;
import com.fs.serve.ServiceApplication;

import io.datatree.Tree;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import services.moleculer.ServiceBroker;

/**
 * Test helpers: the serve_test database with the shipped schema, a started application, HTTP calls.
 */
public class TestSupport {

	public static final String URL = "jdbc:mariadb://localhost:3306/serve_test";

	/** Points the DEFAULT section at serve_test, loads schema.sql and empties the tables. */
	public static void prepareDatabase() throws Exception {
		// Settings are reloaded from an in-memory JSON: DEFAULT points at the test database, and
		// BROKEN names a section that has no user or password.
		SettingConfig.reload(new ByteArrayInputStream(("{\"databases\":{\"DEFAULT\":{\"url\":\"" + URL
				+ "\",\"user\":\"serve\",\"password\":\"serve\"},\"BROKEN\":{\"url\":\"jdbc:mariadb://localhost:1/none\"}}}").getBytes()));
		String schema;
		try (InputStream is = TestSupport.class.getResourceAsStream("/schema.sql")) {
			schema = new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Statements are split on every semicolon, so schema.sql can hold none inside a statement;
		// blank pieces, such as the text after the last one, are skipped.
		for (String sql : schema.split(";")) {
			if (!sql.isBlank()) execute(sql);
		}
		// These tables are shared by every test class on the same database, so rows left by an
		// earlier class are removed here.
		for (String table : new String[] { "api_config", "tusertoken", "tuserlog", "tusergrp", "tpperm", "tconstant" }) {
			execute("delete from " + table);
		}
	}

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(URL, "serve", "serve");
	}

	/**
	 * Each statement opens and closes its own connection.
	 */
	public static void execute(String sql) throws Exception {
		try (Connection connection = connect(); Statement st = connection.createStatement()) {
			st.execute(sql);
		}
	}

	public static int freePort() throws Exception {
		// Port 0 asks the system for a free port; the socket is closed before returning, so the
		// port is only likely to still be free.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts the application as main does, with these arguments. */
	public static ServiceBroker start(String... args) throws Exception {
		ServiceApplication sa = new ServiceApplication();
		sa.readArguments(args);
		// The caller owns the started broker and must stop it.
		return sa.startupApplication();
	}

	public static Tree call(ServiceBroker broker, String action, Tree params) throws Exception {
		// Waits at most 20000 ms, that is 20 seconds, for the answer.
		return broker.call(action, params).waitFor(20000);
	}

	public static HttpResponse<String> http(String method, String url, String body, String... headers) throws Exception {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		// Headers come as name and value pairs, for example "authtoken", "tok-bob", so their count
		// must be even.
		if (headers.length > 0) builder.headers(headers);
		return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
	}

}
