// Stands in for the maker's com.fs.dev.Diffie (not available): Diffie-Hellman key agreement and AES decryption.
package com.fs.dev;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Diffie {
	// RFC 3526 2048-bit MODP group, generator 2
	private static final BigInteger MODP_2048 = new BigInteger(
			"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
			+ "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
			+ "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
			+ "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
			+ "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
			+ "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);

	private BigInteger prime = MODP_2048;
	private BigInteger generator = BigInteger.TWO;
	private BigInteger privateKey;
	private BigInteger publicKey;
	private BigInteger otherPublicKey = BigInteger.ZERO;
	private BigInteger sharedKey = BigInteger.ZERO;

	// random private key and its public key
	public Diffie() {
		privateKey = new BigInteger(prime.bitLength() - 1, new SecureRandom());
		publicKey = generator.modPow(privateKey, prime);
	}

	public void createSharedKey() {
		sharedKey = otherPublicKey.modPow(privateKey, prime);
	}

	// AES/ECB/PKCS5Padding with the first 16 bytes of SHA-256 over the shared key's digits
	public String decrypt(String base64Text) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(sharedKey.toString().getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(base64Text)), StandardCharsets.UTF_8);
	}
}
