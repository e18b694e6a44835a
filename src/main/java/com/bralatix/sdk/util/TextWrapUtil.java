package com.bralatix.sdk.util;

import java.io.IOException;

/** Inserting break opportunities (zero-width spaces) into long text without spaces. */
public class TextWrapUtil {

    public static final char ZERO_WIDTH_SPACE = '\u200B';

    /** Writes text with zero-width spaces inserted where it may wrap. */
    public interface ZeroWidthSpaceInserter {
        void printWithZeroWidthSpacesInserted(Appendable out, CharSequence text) throws IOException;
    }

    /**
     * An inserter that puts a zero-width space after each of the wrap characters (e.g. "/.-_") and, if maxRunLength is
     * given, into each run of that many characters without a space or break; wrap characters followed by white space
     * or at the end get none.
     */
    public static final ZeroWidthSpaceInserter createNonSpaceWrapInserter(final String wrapCharacters, final Integer maxRunLength) {
        final String chars = wrapCharacters == null ? "" : wrapCharacters;
        return (out, text) -> {
            int run = 0;
            for (int i = 0; i < text.length(); i++) {
                final char c = text.charAt(i);
                out.append(c);
                if (Character.isWhitespace(c) || c == ZERO_WIDTH_SPACE) {
                    run = 0;
                    continue;
                }
                run++;
                final boolean last = i == text.length() - 1;
                final boolean nextIsSpace = !last && Character.isWhitespace(text.charAt(i + 1));
                if (!last && !nextIsSpace && (chars.indexOf(c) >= 0 || (maxRunLength != null && maxRunLength > 0 && run >= maxRunLength))) {
                    out.append(ZERO_WIDTH_SPACE);
                    run = 0;
                }
            }
        };
    }
}
