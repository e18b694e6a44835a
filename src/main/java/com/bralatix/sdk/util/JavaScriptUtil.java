package com.bralatix.sdk.util;

import java.io.PrintWriter;

/** Escaping of text for JavaScript string literals (the quotes themselves are not added). */
public class JavaScriptUtil {

    /** The text escaped for a single- or double-quoted JavaScript string. */
    public static final String getJavascriptLiteral(final String text) {
        return getJavascriptLiteral(text, false);
    }

    /**
     * The text escaped for a JavaScript string; with htmlCompatible, '&lt;', '&gt;' and '&amp;' are escaped as well
     * (\\u003C etc.), so the literal can stand inside an HTML script element or attribute.
     */
    public static final String getJavascriptLiteral(final String text, final boolean htmlCompatible) {
        if (text == null) return "";
        final StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                case '<': case '>': case '&':
                    if (htmlCompatible) sb.append(String.format("\\u%04X", (int) c));
                    else sb.append(c);
                    break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04X", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    public static final void printJavascriptLiteral(final PrintWriter out, final String text, final boolean htmlCompatible) {
        out.print(getJavascriptLiteral(text, htmlCompatible));
    }
}
