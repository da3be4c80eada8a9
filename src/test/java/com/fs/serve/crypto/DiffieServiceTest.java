/*
 * Drives the crypto handshake through direct broker calls with the gateway off, playing the client
 * side of a Diffie-Hellman exchange against a token row inserted into tusertoken.
 * handshakeAndCipher calls crypto.dh, builds its own key pair and shared key from the returned
 * prime and generator, sends its public key with crypto.update, checks the stored keys and then
 * sends AES ciphertext to expose.cipher. refusedUpdate sets the DISABLE_DIFFIE property and clears
 * it in finally, so other tests keep the default.
 */
package com.fs.serve.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fs.TestSupport;

import io.datatree.Tree;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import services.moleculer.ServiceBroker;

/**
 * The handshake (dh, update) and a cipher round trip through the actions, as the gateway calls them.
 */
public class DiffieServiceTest {

	static ServiceBroker broker;

	@BeforeAll
	static void start() throws Exception {
		TestSupport.prepareDatabase();
		broker = TestSupport.start("-gw", "false");
	}

	@AfterAll
	static void stop() {
		// The null check covers a failed start, where broker was never assigned.
		if (broker != null) broker.stop();
	}

	/**
	 * The authtoken goes into the meta headers, where the actions read it as they would from a
	 * gateway request.
	 */
	static Tree params(String authtoken) {
		Tree params = new Tree();
		params.getMeta().putMap("headers").put("authtoken", authtoken);
		return params;
	}

	/**
	 * Returns publickey, sharedkey, otherkey and tokenstatus in that order; next is not checked,
	 * so the user's row must exist.
	 */
	static String[] row(String useruuid) throws Exception {
		try (Connection connection = TestSupport.connect();
				PreparedStatement ps = connection.prepareStatement("select publickey, sharedkey, otherkey, tokenstatus from tusertoken where useruuid = ?")) {
			ps.setString(1, useruuid);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) };
			}
		}
	}

	/**
	 * Key derivation the action must match to decrypt: SHA-256 of the shared key's decimal text,
	 * the first 16 bytes as an AES-128 key, ECB mode with PKCS5 padding, and Base64 output.
	 */
	static String encrypt(BigInteger sharedKey, String text) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(sharedKey.toString().getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void handshakeAndCipher() throws Exception {
		TestSupport.execute("insert into tusertoken(useruuid, userid, site, authtoken) values('u1', 'tso', 'S1', 'tok1')");

		Tree info = TestSupport.call(broker, "crypto.dh", params("tok1")).get("info");
		BigInteger prime = new BigInteger(info.get("prime", ""));
		BigInteger generator = new BigInteger(info.get("generator", ""));
		String serverKey = info.get("publickey", "");
		// The stored public key may be written after dh replies, so this polls up to 50 times at
		// 100 ms, about 5 seconds, before asserting.
		for (int i = 0; i < 50 && !serverKey.equals(row("u1")[0]); i++) Thread.sleep(100);
		assertEquals(serverKey, row("u1")[0]);

		// A random exponent one bit shorter than the prime stays below it; publicKey is g^a mod p
		// and sharedKey is serverKey^a mod p, the same value the server reaches from publicKey and
		// its own private key.
		BigInteger privateKey = new BigInteger(prime.bitLength() - 1, new SecureRandom());
		BigInteger publicKey = generator.modPow(privateKey, prime);
		BigInteger sharedKey = new BigInteger(serverKey).modPow(privateKey, prime);

		Tree update = TestSupport.call(broker, "crypto.update", params("tok1").put("publickey", publicKey.toString()));
		assertEquals("N", update.getMeta().get("head.errorflag", ""));
		String[] row = row("u1");
		assertEquals(sharedKey.toString(), row[1]);
		assertEquals(publicKey.toString(), row[2]);
		// After update the row holds the shared key, the client's key in otherkey, and status C.
		assertEquals("C", row[3]);

		String ciphertext = encrypt(sharedKey, "{\"name\":\"Ann\",\"ages\":[7,8]}");
		// The decrypted JSON replaces the params, so its fields appear in the result and
		// ciphertext is gone.
		Tree body = TestSupport.call(broker, "expose.cipher", new Tree().put("authtoken", "tok1").put("ciphertext", ciphertext));
		assertEquals("Ann", body.get("name", ""));
		assertEquals(8, body.get("ages").get(1).asInteger());
		assertNull(body.get("ciphertext"));
	}

	@Test
	void refusedUpdate() throws Exception {
		TestSupport.execute("insert into tusertoken(useruuid, userid, site, authtoken) values('u2', 'tso', 'S1', 'tok2')");
		System.setProperty("DISABLE_DIFFIE", "true");
		try {
			Tree result = TestSupport.call(broker, "crypto.update", params("tok2").put("publickey", "12345"));
			assertEquals("Disable diffie-hellman handshake", result.getMeta().get("head.errordesc", ""));
			assertEquals(500, result.getMeta().get("$statusCode", 0));
		} finally {
			System.clearProperty("DISABLE_DIFFIE");
		}
		// A refused update leaves tokenstatus unset.
		assertNull(row("u2")[3]);
	}

}
