/*
 * Tests the data service through broker calls with the gateway off, against api_config rows that
 * map an apiname to SQL. Setup inserts a token for user U8, three tconstant rows, and four APIs: a
 * parameterised query, one in the UNLISTED section, one in the BROKEN section and one inactive.
 * Every call goes through call, which always sends tok-8 as authtoken.
 */
package com.fs.serve.service;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.TestSupport;
import com.fs.bean.util.BeanUtility;

import io.datatree.Tree;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import services.moleculer.ServiceBroker;

class DataServiceTest {

	static ServiceBroker broker;

	@BeforeAll
	static void start() throws Exception {
		TestSupport.prepareDatabase();
		TestSupport.execute("insert into tusertoken(useruuid,userid,site,authtoken) values ('U8','bob','S8','tok-8')");
		TestSupport.execute("insert into tconstant values ('A','Alpha','a','0'),('B','Beta','b','0'),('C','Gamma','c','0')");
		TestSupport.execute("insert into api_config(apiname,apiquery,apisection,inactive) values "
				+ "('consts','select typeid,?knuser as who,?knsite as site,?systemdate as d from tconstant where typeid >= ?from order by typeid',null,'0'),"
				+ "('count','select count(*) as n from tconstant','UNLISTED','0'),('broken','select 1','BROKEN','0'),('off','select 1',null,'1')");
		broker = TestSupport.start("-gw", "false");
	}

	@AfterAll
	static void stop() {
		broker.stop();
	}

	/**
	 * pairs alternate name and value; an odd count makes the last name read past the array end.
	 */
	static Tree call(String action, String apiname, String... pairs) throws Exception {
		Tree params = new Tree().put("authtoken", "tok-8");
		if (apiname != null) params.put("apiname", apiname);
		for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
		return TestSupport.call(broker, action, params);
	}

	@Test
	void lookupBindsParamsAndTheCallersToken() throws Exception {
		// ?from binds B, so typeid >= B gives B and C; ?knuser and ?knsite are filled from the
		// token row rather than from the knuser value passed in, and ?systemdate is today's date.
		Tree result = call("data.lookup", "consts", "from", "B", "knuser", "mallory");
		assertEquals("consts", result.get("name", ""));
		Tree rows = result.get("resultSet.rows");
		assertEquals(2, rows.size());
		assertEquals("B", rows.get(0).get("typeid", ""));
		assertEquals("bob", rows.get(0).get("who", ""));
		assertEquals("S8", rows.get(0).get("site", ""));
		assertEquals(BeanUtility.getCurrentDate().toString(), rows.get(0).get("d", ""));
		// An API filed under the BROKEN section answers 500.
		assertEquals(500, call("data.lookup", "broken").getMeta().get("$statusCode", 0));
	}

	@Test
	void listsAnswersKnownActiveApisInOrder() throws Exception {
		// Inactive off and unknown nope are skipped and the rest keep request order: count gives n
		// = 3, and consts with from = C gives C first.
		Tree result = call("data.lists", "count,off,nope,consts", "from", "C");
		assertEquals(2, result.size());
		assertEquals(3, result.get(0).get("resultSet.rows[0].n", 0));
		assertEquals("C", result.get(1).get("resultSet.rows[0].typeid", ""));
		assertEquals(500, call("data.lists", "broken").getMeta().get("$statusCode", 0));
		// When no named API is usable the call answers 404 instead of an empty list.
		Tree none = call("data.lists", "off,nope");
		assertEquals(404, none.getMeta().get("$statusCode", 0));
		assertEquals("API inactive or not found", none.getMeta().get("head.errordesc", ""));
	}

	@Test
	void missingOrInactiveApiIsRefused() throws Exception {
		// Without apiname the call is refused with 406 before any lookup; an inactive API answers
		// 404.
		Tree missing = call("data.lookup", null);
		assertEquals(406, missing.getMeta().get("$statusCode", 0));
		assertEquals("Parameter not found (apiname)", missing.getMeta().get("head.errordesc", ""));
		assertEquals(404, call("data.lookup", "off").getMeta().get("$statusCode", 0));
	}

}
