package com.bralatix.sdk.util;

import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;

public final class PropertyPackerUtil {

    private PropertyPackerUtil() {
        // Prevent instance creation.
    }

    private static final String LF = "\n";
    private static final String CRLF = "\r\n";
    private static final String BR = "<br>";
    private static final String CRBR = "<BR>";

    public static final UnaryOperator<String> UNPACK_MULTILINE_STRING = new UnaryOperator<String>() {

        @Override
        public final String toString() {
            return "multi-line unpacker";
        }

        @Override
        public final String apply(final String value) {
            return unpackMultiLineString(value);
        }
    };

    public static final UnaryOperator<String> PACK_MULTILINE_STRING = new UnaryOperator<String>() {

        @Override
        public final String toString() {
            return "multi-line packer";
        }

        @Override
        public final String apply(final String value) {
            return packMultiLineString(value);
        }
    };

    /**
     * Packs a String that contains newline characters so that it can be stored
     * as a single line, using a specific escape sequence for this.
     *
     * @param s
     * @return
     */
    public static String packMultiLineString(final String s) {
        // Null and empty strings pass through unchanged in both directions.
        if (StringUtils.isEmpty(s)) {
            // Return same string.
            return s;
        } else {
            return packMultiLineStringImpl(s);
        }
    }

    /**
     * Unpacks a String that was packed with {@link #packMultiLineString(String)
     * } back to multi-line mode.
     *
     * @param s
     * @return
     */
    public static String unpackMultiLineString(final String s) {
        if (StringUtils.isEmpty(s)) {
            // Return same string.
            return s;
        } else {
            return unpackMultiLineStringImpl(s);
        }
    }

    public static String unpackMultiLineString(final Object o) {
        if (o == null) {
            return null;
        } else {
            return unpackMultiLineString(o.toString());
        }
    }

    private static String packMultiLineStringImpl(final String s) {
        // CRLF is listed before LF so a Windows line break becomes one "<BR>", not "\r<br>"; the
        // two tag cases keep the styles apart when unpacking.
        return StringUtils.replaceEach(s, new String[]{CRLF, LF}, new String[]{CRBR, BR});
    }

    private static String unpackMultiLineStringImpl(final String s) {
        // Unpacking is case-sensitive: "<BR>" restores CRLF and "<br>" restores LF, so other
        // casings in the text stay as they are.
        return StringUtils.replaceEach(s, new String[]{CRBR, BR}, new String[]{CRLF, LF});
    }

}
