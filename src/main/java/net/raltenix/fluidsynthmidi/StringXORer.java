/*
 * Masks strings by XOR-ing their bytes with a repeating key and wrapping the result in Base64; XOR
 * is its own inverse, so decode reverses encode when given the same key.
 */
package net.raltenix.fluidsynthmidi;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class StringXORer {

    private static byte[] base64Decode(byte[] toDecode) {
        return Base64.decode(toDecode, Base64.DEFAULT);
    }

    private static String base64Encode(byte[] toEncode) {
        return Base64.encodeToString(toEncode, Base64.NO_WRAP);
    }

	public static String decode(String secret, String key) {
		return new String(xorWithKey(base64Decode(secret.getBytes(StandardCharsets.UTF_8)), key.getBytes(StandardCharsets.UTF_8)));
	}

	public static String encode(String string, String key) {
		byte[] encodedBytes = xorWithKey(string.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
		return base64Encode(encodedBytes);
	}

	private static byte[] xorWithKey(byte[] s, byte[] k) {
		byte[] out = new byte[s.length];
		for (int i = 0; i < s.length; i++) {
			// The key repeats: with a 5-byte input and a 3-byte key, the positions use key bytes
			// 0, 1, 2, 0, 1. An empty key makes the modulo throw ArithmeticException for non-empty
			// input.
			out[i] = (byte) (s[i] ^ k[i % k.length]);
		}
		return out;
	}
}
