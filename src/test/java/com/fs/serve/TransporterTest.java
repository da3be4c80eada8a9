package com.fs.serve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.TestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

import services.moleculer.ServiceBroker;
import services.moleculer.transporter.AmqpTransporter;
import services.moleculer.transporter.KafkaTransporter;
import services.moleculer.transporter.NatsTransporter;
import services.moleculer.transporter.RedisTransporter;

/**
 * The -tr scheme rule, and two nodes joined over a local Redis calling each other's action.
 */
class TransporterTest {

	static final String REDIS = "redis://localhost:6379";

	@Test
	void schemePicksTransporter() {
		ServiceApplication sa = new ServiceApplication();
		Map<String, Class<?>> rule = Map.of("nats://localhost:4222", NatsTransporter.class, REDIS, RedisTransporter.class,
				"kafka://localhost:9092", KafkaTransporter.class, "amqp://localhost:5672", AmqpTransporter.class);
		rule.forEach((url, type) -> {
			ServiceBroker broker = new ServiceBroker();
			assertTrue(sa.setupTransporter(broker, url), url);
			assertInstanceOf(type, broker.getConfig().getTransporter(), url);
		});
		ServiceBroker broker = new ServiceBroker();
		assertFalse(sa.setupTransporter(broker, "foo://x"));
		assertNull(broker.getConfig().getTransporter());
	}

	@Test
	void nodesCallEachOtherOverRedis() throws Exception {
		// Node A as main starts it: health and logging, no fetch.
		ServiceBroker a = TestSupport.start("-gw", "false", "-tr", REDIS, "-pvp", "com.fs.serve.log");
		// Node B: brokers in one JVM share the default node id, so B gets its own.
		ServiceApplication sa = new ServiceApplication();
		ServiceBroker b = new ServiceBroker("bus-b");
		sa.setupTransporter(b, REDIS);
		sa.loadProviderPackages(b, "com.fs.serve.service");
		b.start();
		try {
			a.waitForServices(20000, "fetch").waitFor(20000);
			assertEquals("Hello Bus", a.call("fetch.hello", "name", "Bus").waitFor(20000).get("message", ""));
			b.waitForServices(20000, "health").waitFor(20000);
			assertEquals("OK", b.call("health.check").waitFor(20000).get("result", ""));
		} finally {
			b.stop();
			a.stop();
		}
	}

}
