package com.bralatix.sdk.util;

import java.util.HexFormat;

/** Hexadecimal encoding of bytes (lower case, two digits a byte). */
public class HexUtil {

    public static final String getEncodedString(final byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /** The bytes of a string of hex digit pairs; an IllegalArgumentException if it is not one. */
    public static final byte[] getHexDecodedBytes(final String hex) {
        return HexFormat.of().parseHex(hex);
    }
}
