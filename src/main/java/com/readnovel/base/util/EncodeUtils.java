/*
 * Byte-level XOR with a repeating key for cache files, simplified-to-traditional Chinese
 * conversion through a lazily created ICU transliterator, and MD5 hex digests.
 */
package com.readnovel.base.util;

import android.icu.text.Transliterator;

import java.security.MessageDigest;

/**
 * 编码转换：缓存文件的异或编码，简体转繁体，MD5 摘要。
 */
public class EncodeUtils {
	/** 章节缓存文件用的异或密钥；异或两次即还原，读写用同一个方法。 */
	private static final byte[] XOR_KEY = { 0x2A, 0x2C, 0x4C, 0x3A, 0x3E, 0x14, 0x4C, 0x37 };

	private static Transliterator s2t;

	public static byte[] encodeXor(byte[] data) {
		if (data == null) {
			return null;
		}
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The key repeats every 8 bytes, so index 8 uses the key's first byte again; the
			// output is always as long as the input.
			out[i] = (byte) (data[i] ^ XOR_KEY[i % XOR_KEY.length]);
		}
		return out;
	}

	/** UTF-8字符串的MD5，32位小写十六进制。 */
	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// OR-ing 0x100 forces three hex digits, so substring(1) keeps a leading zero: 0x0A
				// gives "10a" and then "0a".
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 简体转繁体；转换器不可用时原样返回。 */
	public static String s2t(String s) {
		if (s == null) {
			return null;
		}
		try {
			synchronized (EncodeUtils.class) {
				if (s2t == null) {
					s2t = Transliterator.getInstance("Hans-Hant");
				}
				return s2t.transliterate(s);
			}
		} catch (Throwable e) {
			LogUtils.error(e.getMessage(), e);
			return s;
		}
	}
}
