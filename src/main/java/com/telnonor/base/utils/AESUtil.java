/*
 * Encrypts text with AES in ECB mode under a caller-supplied key and returns the ciphertext as
 * lowercase hex.
 */
package com.telnonor.base.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * AES 加密（入库前加密敏感字段）
 */
public class AESUtil {

	/**
	 * AES/ECB/PKCS5Padding 加密，密钥为 16 字节（UTF-8），结果为 16 进制字符串；text 为 null 时返回 null。
	 */
	public static String Encrypt16(String text, String key) {
		if (text == null) {
			return null;
		}
		// The key's UTF-8 bytes are used as the AES key directly; a length that is not a valid AES
		// key size makes init fail, surfacing as IllegalStateException.
		byte[] raw = key.getBytes(StandardCharsets.UTF_8);
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
			// Padding rounds up to whole 16-byte blocks, so a 5-byte text gives 32 hex characters
			// and a 16-byte text gives 64.
			return Hex.encodeHexString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES加密出错", e);
		}
	}
}
