package com.bralatix.gwt.traction.client.util;

/**
 * Client side decoder for text encoded on the server with GWT's
 * {@code com.google.gwt.user.server.Base64Utils.toBase64}, which uses the alphabet
 * A-Z a-z 0-9 '$' '_' (not '+' '/') and '=' padding. That server class cannot be used in client
 * code.
 */
public final class Base64Utils {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789$_";

	private Base64Utils() {
	}

	/**
	 * Decodes the text; padding may be present or left out. Returns null for null, and throws
	 * IllegalArgumentException for a character outside the alphabet.
	 */
	public static byte[] fromBase64(String data) {
		if (data == null) {
			return null;
		}
		int len = data.length();
		while (len > 0 && data.charAt(len - 1) == '=') {
			len--;
		}

		final byte[] out = new byte[len * 6 / 8];
		int bits = 0;
		int bitCount = 0;
		int pos = 0;
		for (int i = 0; i < len; i++) {
			final int value = ALPHABET.indexOf(data.charAt(i));
			if (value < 0) {
				throw new IllegalArgumentException("Invalid base64 character at " + i + ": " + data.charAt(i));
			}
			bits = (bits << 6) | value;
			bitCount += 6;
			if (bitCount >= 8) {
				bitCount -= 8;
				out[pos++] = (byte) ((bits >> bitCount) & 0xff);
			}
		}
		return out;
	}
}
