/*
 * Starts the application over a freshly prepared database holding one group row and one permit
 * row. It then calls program.get and an action the service does not implement, and checks the
 * heads and permits through the broker.
 */
package com.example.serve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fs.TestSupport;

import io.datatree.Tree;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import services.moleculer.ServiceBroker;

public class ProgramServiceTest {

	static ServiceBroker broker;

	@BeforeAll
	static void start() throws Exception {
		TestSupport.prepareDatabase();
		TestSupport.execute("insert into tusergrp values ('ann','STAFF')");
		// ann is only in STAFF, which grants retrieve on p1; p2 has no permit row at all.
		TestSupport.execute("insert into tpperm values ('STAFF','p1','retrieve','true')");
		broker = TestSupport.start("-gw", "false", "-pvp", "com.example.serve");
	}

	@AfterAll
	static void stop() {
		broker.stop();
	}

	@Test
	void getAnswersPermits() throws Exception {
		Tree result = TestSupport.call(broker, "program.get", new Tree().put("progid", "p1,p2").put("userid", "ann"));
		assertEquals("0", result.getMeta().get("head.errorcode", ""));
		assertEquals(true, result.get("p1.launch", false));
		assertEquals(true, result.get("p1.retrieve", false));
		// The default of true would make this fail if launch were absent, so p2 must carry an
		// explicit false.
		assertEquals(false, result.get("p2.launch", true));
	}

	@Test
	void unimplementedActionIsNotFound() throws Exception {
		Tree result = TestSupport.call(broker, "program.execute", new Tree());
		// execute is not overridden, so its null answer becomes the not-found head with errorflag
		// "Y".
		assertEquals("-16004", result.getMeta().get("head.errorcode", ""));
		assertEquals("Y", result.getMeta().get("head.errorflag", ""));
	}

}
