/*
 * encrypt and decrypt share one byte layout: after Base64 decoding, the first 16 bytes are the IV
 * and the rest is the CBC ciphertext, so both depend on the same IV_LENGTH, TRANSFORMATION and
 * BASE64_FLAGS. Because each encryption draws a fresh IV, encrypting the same text twice gives
 * different strings. Failures surface as IllegalStateException from encrypt and
 * IllegalArgumentException from decrypt.
 */
package util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 与服务器共用的对称加密：AES/CBC/PKCS5Padding。
 * 密钥为 key 字符串(UTF-8)的 SHA-256 摘要的前16字节；每次加密随机生成16字节IV，
 * 密文格式为 Base64(URL安全、不换行)(IV + 密文)。decrypt(encrypt(s, k), k) 等于 s。
 */
public class CipherUtil {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final int BASE64_FLAGS = Base64.NO_WRAP | Base64.URL_SAFE;

	private static SecretKeySpec buildKey(String key) throws GeneralSecurityException {
		// A null key is hashed like an empty string; keeping the first 16 of the 32 digest bytes
		// gives an AES-128 key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((key == null ? "" : key).getBytes(UTF8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	/**
	 * 加密
	 * @param text 明文
	 * @param key 密钥字符串
	 * @return Base64 密文
	 */
	public static String encrypt(String text, String key) {
		if (text == null) {
			text = "";
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, buildKey(key), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));
			// Example: a 5-byte UTF-8 text pads to one 16-byte block, so out holds 32 bytes and
			// encodes to 44 Base64 characters.
			byte[] out = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(out, BASE64_FLAGS);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("encrypt failed", e);
		}
	}

	/**
	 * 解密
	 * @param text encrypt 得到的 Base64 密文
	 * @param key 密钥字符串
	 * @return 明文
	 * @throws IllegalArgumentException 密文格式不对或密钥不匹配
	 */
	public static String decrypt(String text, String key) {
		if (text == null) {
			throw new IllegalArgumentException("cipher text is null");
		}
		byte[] data = Base64.decode(text, BASE64_FLAGS);
		// Anything not longer than the IV holds no ciphertext; lengths that pass here but are not
		// whole blocks fail in doFinal instead.
		if (data.length <= IV_LENGTH) {
			throw new IllegalArgumentException("cipher text too short");
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, buildKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
			// A wrong key or altered data typically fails the padding check, and that
			// GeneralSecurityException is rethrown as IllegalArgumentException.
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, UTF8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("decrypt failed", e);
		}
	}
}
