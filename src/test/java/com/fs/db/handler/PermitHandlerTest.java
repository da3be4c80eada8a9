/*
 * Checks PermitHandler against rows in tusergrp, tpperm and tusertoken. The tests show that
 * permits are merged over all of a user's groups, or only over the groups named by groupid. They
 * are grouped per program in progid order with launch added, and a program with no rows gets
 * DEFAULT_PERMITS. The user is taken from userid when given, else from the authtoken's row, and a
 * request without progid is refused with 406.
 */
package com.fs.db.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fs.TestSupport;
import com.fs.api.VerifyException;
import com.fs.db.model.TKeyPair;
import com.fs.db.model.TPermitInfo;

import io.datatree.Tree;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class PermitHandlerTest {

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.prepareDatabase();
		// ann belongs to ADMIN and STAFF, bob only to STAFF.
		TestSupport.execute("insert into tusergrp values ('ann','ADMIN'),('ann','STAFF'),('bob','STAFF')");
		// The Java text 'p\\\\4' reaches SQL as 'p\\4', which MariaDB's default escaping stores as
		// p\4; the first test asks for that same id through JSON.
		TestSupport.execute("insert into tpperm values ('ADMIN','p1','insert','true'),('ADMIN','p1','delete','false'),"
				+ "('STAFF','p1','retrieve','true'),('STAFF','p2','print','true'),('STAFF','p\\\\4','print','true')");
		// bob's token row lets a request name its user through authtoken alone.
		TestSupport.execute("insert into tusertoken (useruuid,userid,authtoken) values ('u-bob','bob','tok-bob')");
	}

	private static Map<String, Map<String, Boolean>> get(String json) throws Exception {
		Tree params = new Tree(json);
		PermitHandler handler = new PermitHandler();
		// A null service is enough here; init only needs params to resolve the token.
		handler.init(null, params);
		return handler.get(params);
	}

	@Test
	void groupsPermitsPerProgramAndDefaults() throws Exception {
		Map<String, Map<String, Boolean>> result = get("{\"progid\":\"p1,p2,p3\",\"userid\":\"ann\"}");
		// ann's p1 merges ADMIN's insert and delete with STAFF's retrieve; delete stays false, and
		// launch is added as true.
		assertEquals(Map.of("insert", true, "delete", false, "retrieve", true, "launch", true), result.get("p1"));
		assertEquals(Map.of("print", true, "launch", true), result.get("p2"));
		// p3 has no rows for any of ann's groups, so it gets the defaults.
		assertEquals(PermitHandler.DEFAULT_PERMITS, result.get("p3"));
		// Result keys follow the order of progid, not the order of the rows.
		assertEquals(List.of("p1", "p2", "p3"), List.copyOf(result.keySet()));
		assertEquals(Map.of("print", true, "launch", true), get("{\"progid\":\"p1,p\\\\4\",\"userid\":\"bob\"}").get("p\\4"));
	}

	@Test
	void groupidNarrowsAndListProgid() throws Exception {
		// groupid ADMIN limits the rows to that group, so STAFF's retrieve on p1 is dropped; a
		// list progid behaves like comma text.
		Map<String, Map<String, Boolean>> result = get("{\"progid\":[\"p1\",\"p2\"],\"userid\":\"ann\",\"groupid\":\"ADMIN\"}");
		assertEquals(Map.of("insert", true, "delete", false, "launch", true), result.get("p1"));
		assertEquals(PermitHandler.DEFAULT_PERMITS, result.get("p2"));
	}

	@Test
	void useridElseTokensUser() throws Exception {
		// With no userid, bob is taken from his token, giving STAFF's retrieve only.
		assertEquals(Map.of("retrieve", true, "launch", true), get("{\"progid\":\"p1\",\"authtoken\":\"tok-bob\"}").get("p1"));
		// An explicit userid wins over the token's user, so ann's permits come back even with
		// bob's token.
		assertEquals(Map.of("insert", true, "delete", false, "retrieve", true, "launch", true),
				get("{\"progid\":\"p1\",\"authtoken\":\"tok-bob\",\"userid\":\"ann\"}").get("p1"));
	}

	@Test
	void noProgidIs406() {
		// A request without progid is refused with status 406.
		VerifyException ex = assertThrows(VerifyException.class, () -> get("{\"userid\":\"ann\"}"));
		assertEquals(406, ex.getStatus());
	}

	@Test
	void listGivesPermitInfos() throws Exception {
		PermitHandler handler = new PermitHandler();
		// list works without init: the user comes from the userid parameter.
		List<TPermitInfo<TKeyPair<Boolean>>> list = handler.list(new Tree("{\"progid\":\"p2,p3\",\"userid\":\"bob\"}"));
		assertEquals(2, list.size());
		assertEquals("p2", list.get(0).getProgid());
		// Permits come as pairs in row order, with launch last.
		assertEquals(List.of(new TKeyPair<>("print", true), new TKeyPair<>("launch", true)), list.get(0).getPermits());
		assertEquals("p3", list.get(1).getProgid());
		assertEquals(PermitHandler.DEFAULT_PERMITS.size(), list.get(1).getPermits().size());
	}

}
