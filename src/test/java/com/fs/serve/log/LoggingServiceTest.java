/*
 * Starts a broker with the gateway and checks that each routed request writes one tuserlog row,
 * filled from the request and, when the authtoken header matches a token, from that tusertoken
 * row.
 */
package com.fs.serve.log;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.TestSupport;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import services.moleculer.ServiceBroker;

class LoggingServiceTest {

	static int count() throws Exception {
		try (Connection connection = TestSupport.connect(); ResultSet rs = connection.createStatement().executeQuery("select count(*) from tuserlog")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void eachCallWritesOneRow() throws Exception {
		TestSupport.prepareDatabase();
		TestSupport.execute("insert into tusertoken(useruuid,userid,site,authtoken) values ('U1','ann','S1','tok-1')");
		int port = TestSupport.freePort();
		ServiceBroker broker = TestSupport.start("-p", String.valueOf(port));
		try {
			String url = "http://localhost:" + port + "/api/datatable/get?tablename=tconstant";
			// The preflight must not be logged, so the three requests give two rows.
			TestSupport.http("OPTIONS", url, null);
			TestSupport.http("GET", url, null, "authtoken", "tok-1");
			TestSupport.http("GET", url + "&x=1", null);
			// Rows may appear after the reply, so this polls up to about 5 seconds, then waits
			// another 300 ms so an extra row would be caught.
			for (int i = 0; i < 50 && count() < 2; i++) Thread.sleep(100);
			Thread.sleep(300);
			assertEquals(2, count());
			try (Connection connection = TestSupport.connect();
					ResultSet rs = connection.createStatement().executeQuery("select * from tuserlog order by token desc")) {
				rs.next();
				assertEquals("datatable", rs.getString("handler"));
				assertEquals("get", rs.getString("action"));
				assertEquals("127.0.0.1", rs.getString("address"));
				assertEquals("/api/datatable/get", rs.getString("paths"));
				assertTrue(rs.getString("headers").contains("\"authtoken\" : \"tok-1\""));
				assertTrue(rs.getString("requests").contains("tconstant"));
				// The logged request parameters hold the query values but no info entry.
				assertFalse(rs.getString("requests").contains("info"));
				assertEquals("tok-1", rs.getString("token"));
				assertEquals("U1", rs.getString("useralias"));
				assertEquals("ann", rs.getString("userid"));
				assertEquals("S1", rs.getString("site"));
				rs.next();
				assertTrue(rs.getString("requests").contains("\"x\""));
				// Without an authtoken the user fields stay null.
				assertNull(rs.getString("useralias"));
				assertNull(rs.getString("userid"));
				assertNull(rs.getString("site"));
			}
		} finally {
			broker.stop();
		}
	}

}
