package com.bralatix.sdk.util;

import java.io.IOException;
import java.io.PrintWriter;

/** Backslash escaping of chosen characters (the escapes FormUtil writes), and its reversal. */
public class StringEscapeUtil {

    /** Puts a backslash before each occurrence of c. */
    public static final String escapeChars(final String text, final char c) {
        return FormUtil.escapeChars(text, c);
    }

    /** Removes the backslash before each escaped occurrence of c. */
    public static final String unescapeChars(final String text, final char c) {
        return text == null ? null : text.replace("\\" + c, String.valueOf(c));
    }

    /** Puts a backslash before each of the characters (line breaks and tabs become \n, \r, \t). */
    public static final String escapeMultipleCharacters(final String text, final String chars) {
        return FormUtil.escapeMultipleCharacters(text, chars);
    }

    public static final String unescapeMultipleCharacters(final String text, final String chars) {
        return FormUtil.unescapeMultipleCharacters(text, chars);
    }

    public static final void escapeMultipleCharacters(final PrintWriter out, final String text, final String chars) {
        if (text != null) out.print(escapeMultipleCharacters(text, chars));
    }

    public static final void escapeMultipleCharacters(final StringBuilder out, final String text, final String chars) {
        if (text != null) out.append(escapeMultipleCharacters(text, chars));
    }

    public static final void escapeMultipleCharacters(final Appendable out, final String text, final String chars) throws IOException {
        if (text != null) out.append(escapeMultipleCharacters(text, chars));
    }

    public static final void unescapeMultipleCharacters(final PrintWriter out, final String text, final String chars) {
        if (text != null) out.print(unescapeMultipleCharacters(text, chars));
    }

    public static final void unescapeMultipleCharacters(final StringBuilder out, final String text, final String chars) {
        if (text != null) out.append(unescapeMultipleCharacters(text, chars));
    }

    public static final void unescapeMultipleCharacters(final Appendable out, final String text, final String chars) throws IOException {
        if (text != null) out.append(unescapeMultipleCharacters(text, chars));
    }
}
