package com.bralatix.sdk.util;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import org.apache.commons.text.StringEscapeUtils;

/** XML text helpers: escaping, and writers that leave out characters XML does not allow (or discourages). */
public class XmlUtil {

    /** Which characters a safe writer leaves out. */
    public enum CharacterSafetyLevel {
        /** Only characters XML 1.0 does not allow. */
        AVOID_INVALID,
        /** Also the C1 control characters (U+007F-U+0084, U+0086-U+009F), restricted in XML 1.1. */
        AVOID_RESTRICTED,
        /** Also the noncharacters (U+FDD0-U+FDEF and U+xxFFFE/U+xxFFFF) the XML specification discourages. */
        AVOID_DISCOURAGED;

        /** The lowest level that avoids what is asked for. */
        public static final CharacterSafetyLevel getMinimal(final boolean avoidRestricted, final boolean avoidDiscouraged) {
            return avoidDiscouraged ? AVOID_DISCOURAGED : avoidRestricted ? AVOID_RESTRICTED : AVOID_INVALID;
        }

        /** Whether the character (a UTF-16 unit; surrogates are passed through) may be written at this level. */
        public final boolean isAllowed(final char c) {
            final boolean valid = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xFFFD);
            if (!valid) return false;
            if (this != AVOID_INVALID && ((c >= 0x7F && c <= 0x84) || (c >= 0x86 && c <= 0x9F))) return false;
            if (this == AVOID_DISCOURAGED && c >= 0xFDD0 && c <= 0xFDEF) return false;
            return true;
        }
    }

    /** A writer to out that leaves out the characters XML 1.0 does not allow. */
    public static final Writer createSafeWriter(final Writer out) {
        return createSafeWriter(out, CharacterSafetyLevel.AVOID_INVALID);
    }

    /** A writer to out that leaves out the characters the level avoids. */
    public static final Writer createSafeWriter(final Writer out, final CharacterSafetyLevel level) {
        return new FilterWriter(out) {
            @Override
            public void write(final int c) throws IOException {
                if (level.isAllowed((char) c)) out.write(c);
            }

            @Override
            public void write(final char[] cbuf, final int off, final int len) throws IOException {
                int start = off;
                final int end = off + len;
                for (int i = off; i < end; i++) {
                    if (!level.isAllowed(cbuf[i])) {
                        if (i > start) out.write(cbuf, start, i - start);
                        start = i + 1;
                    }
                }
                if (end > start) out.write(cbuf, start, end - start);
            }

            @Override
            public void write(final String str, final int off, final int len) throws IOException {
                write(str.toCharArray(), off, len);
            }
        };
    }

    /** The text escaped for XML content and attribute values (null gives ""). */
    public static final String getLiteralText(final String text) {
        return text == null ? "" : StringEscapeUtils.escapeXml10(text);
    }

    public static final void printLiteralText(final PrintWriter out, final String text) {
        out.print(getLiteralText(text));
    }

    /** The text of an XML document in bytes, decoded with the encoding its declaration names. */
    public static final String getXmlStringFromBytes(final byte[] bytes) {
        return StringUtil.getXmlStringFromBytes(bytes);
    }
}
