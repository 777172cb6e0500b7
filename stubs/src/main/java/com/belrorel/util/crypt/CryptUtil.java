// Stand-in of the host server: its encryption utility, AES with javax.crypto.
package com.belrorel.util.crypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a 128-bit key taken from the SHA-256 of the given key; the output is
 * the Base64 of a random IV followed by the cipher text.
 */
public class CryptUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final int IV_LENGTH = 16;

	private static final SecureRandom random = new SecureRandom();

	private final SecretKeySpec key;

	public CryptUtil(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public String encrypt(String str) throws Exception {
		if (str == null)
			return null;

		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));

		byte[] out = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.getEncoder().encodeToString(out);
	}

	public String decrypt(String str) throws Exception {
		if (str == null)
			return null;

		byte[] in = Base64.getDecoder().decode(str);
		if (in.length <= IV_LENGTH)
			throw new IllegalArgumentException("Not an encrypted text");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
		byte[] decrypted = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		return new String(decrypted, StandardCharsets.UTF_8);
	}
}
