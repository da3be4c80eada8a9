/*
 * Tests the datatable and category services through broker calls with the gateway off. Setup fills
 * tconstant with two active rows and an inactive C3, copies its layout into tother with one row,
 * and registers two setting categories, broken and unlisted, built from one JSON template that
 * differs only in section. call sends flat name and value pairs, column gathers one field from
 * every result row, and assertRefused checks a refusal's status and message in the meta.
 */
package com.fs.serve.service;

import static org.junit.jupiter.api.Assertions.*;

import com.fs.TestSupport;
import com.fs.db.util.SettingConfig;

import io.datatree.Tree;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import services.moleculer.ServiceBroker;

class DataTableServiceTest {

	static ServiceBroker broker;

	@BeforeAll
	@SuppressWarnings("unchecked")
	static void start() throws Exception {
		TestSupport.prepareDatabase();
		TestSupport.execute("insert into tconstant values ('A1','Cherry','เชอร์รี','0'),('B2','Apple','แอปเปิล','0'),('C3','Banana','กล้วย','1')");
		// create if not exists and replace keep the setup repeatable when tother survives an
		// earlier run.
		TestSupport.execute("create table if not exists tother like tconstant");
		TestSupport.execute("replace into tother values ('Z9','Other','อื่น','0')");
		// %s takes the section; both categories read tconstant keyed by typeid, with nameen as the
		// value.
		String setting = "{\"tableName\":\"tconstant\",\"keyField\":\"typeid\",\"section\":\"%s\",\"setting\":{\"keyName\":\"typeid\",\"valueNames\":[\"nameen\"]}}";
		SettingConfig.getCategories().put("broken", new JSONParser().parse(String.format(setting, "BROKEN")));
		SettingConfig.getCategories().put("unlisted", new JSONParser().parse(String.format(setting, "UNLISTED")));
		broker = TestSupport.start("-gw", "false");
	}

	@AfterAll
	static void stop() {
		broker.stop();
	}

	static Tree call(String action, String... pairs) throws Exception {
		Tree params = new Tree();
		for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
		return TestSupport.call(broker, action, params);
	}

	static List<String> column(Tree resultset, String name) {
		List<String> values = new ArrayList<>();
		for (Tree row : resultset.get("resultSet.rows")) values.add(row.get(name, ""));
		return values;
	}

	static void assertRefused(Tree result, int status, String text) {
		assertEquals(status, result.getMeta().get("$statusCode", 0));
		assertEquals(text, result.getMeta().get("head.errordesc", ""));
	}

	@Test
	void getAnswersActiveRowsOrderedByCaption() throws Exception {
		// Rows default to caption order, Apple (B2) before Cherry (A1), and inactive C3 is left
		// out; with a keyfield each row has three columns, without one four.
		Tree result = call("datatable.get", "tablename", "tconstant", "keyfield", "typeid");
		assertEquals(List.of("B2", "A1"), column(result, "typeid"));
		assertEquals(3, result.get("resultSet.rows[0]").size());
		assertEquals(List.of("A1", "B2"), column(call("datatable.get", "tablename", "tconstant", "keyfield", "typeid", "orderfield", "typeid"), "typeid"));
		assertEquals(4, call("datatable.get", "tablename", "tconstant").get("resultSet.rows[0]").size());
		// An unknown table fails in SQL with 500 and errorflag Y, while a keyfield containing a
		// space is refused up front with 406.
		Tree missing = call("datatable.get", "tablename", "nosuchtable");
		assertEquals("Y", missing.getMeta().get("head.errorflag", ""));
		assertEquals(500, missing.getMeta().get("$statusCode", 0));
		assertRefused(call("datatable.get", "tablename", "tconstant", "keyfield", "type id"), 406, "Invalid name (type id)");
	}

	@Test
	void listAnswersOneResultPerTableInOrder() throws Exception {
		// One result per table name, in the order the names were given.
		Tree result = call("datatable.list", "tablename", "tother,tconstant");
		assertEquals(2, result.size());
		assertEquals(List.of("Z9"), column(result.get(0), "typeid"));
		assertEquals(List.of("B2", "A1"), column(result.get(1), "typeid"));
	}

	@Test
	void categoryMapsKeysToValues() throws Exception {
		Tree result = call("datatable.category", "tablename", "tconstant", "keyfield", "typeid", "valuefield", "nameen");
		// Keys map to valuefield values in caption order, printed as one-line JSON for a text
		// comparison.
		assertEquals("{\"B2\":\"Apple\",\"A1\":\"Cherry\"}", result.get("tconstant").toString(null, false, false));
		assertRefused(call("datatable.category", "tablename", "tconstant", "keyfield", "typeid"), 406, "Parameter not found (valuefield)");
	}

	@Test
	void categoryListsAndGroupsFollowTheLanguage() throws Exception {
		// lists orders by nameen by default; groups reads the language from the headers meta or
		// from a language param, and TH selects a name column other than nameen.
		Tree lists = call("category.lists", "names", "tconstant");
		assertEquals(List.of("Apple", "Cherry"), column(lists.get(0), "nameen"));
		Tree th = new Tree().put("names", "tconstant");
		th.getMeta().putMap("headers").put("language", "TH");
		assertEquals("แอปเปิล", TestSupport.call(broker, "category.groups", th).get("tconstant.B2", ""));
		assertEquals("Apple", call("category.groups", "names", "tconstant", "language", "EN").get("tconstant.B2", ""));
		// An unknown setting name and a missing names param are both refused with 406.
		assertRefused(call("category.groups", "names", "zzz"), 406, "Setting not found (zzz)");
		assertRefused(call("category.lists"), 406, "Parameter not found (names)");
	}

	@Test
	void settingSectionChoosesTheConnection() throws Exception {
		// The two categories differ only in section, yet unlisted answers while broken gives 500,
		// so the section decides which connection is used.
		assertEquals("Cherry", call("category.groups", "names", "unlisted").get("tconstant.A1", ""));
		assertEquals(500, call("category.groups", "names", "broken").getMeta().get("$statusCode", 0));
	}

}
