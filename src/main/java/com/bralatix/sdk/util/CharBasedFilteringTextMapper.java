package com.bralatix.sdk.util;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Copies text character by character, replacing the characters a mapper maps. */
public class CharBasedFilteringTextMapper {

    /** The text with each character the mapper gives a replacement for (non-null) replaced; unchanged text is returned as it is. */
    public static final String replace(final CharSequence text, final StringUtil.CharToStringMapper mapper) {
        if (text == null) return null;
        StringBuilder sb = null;
        for (int i = 0; i < text.length(); i++) {
            final String replacement = mapper.getReplacement(text.charAt(i));
            if (replacement != null) {
                if (sb == null) sb = new StringBuilder(text.length() + 16).append(text, 0, i);
                sb.append(replacement);
            } else if (sb != null) {
                sb.append(text.charAt(i));
            }
        }
        return sb == null ? text.toString() : sb.toString();
    }

    /** The text with each character replaced by the one the mapper gives. */
    public static final String replace(final String text, final StringUtil.CharMapper mapper) {
        if (text == null) return null;
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) chars[i] = mapper.map(chars[i]);
        return new String(chars);
    }

    /** Writes the text to out, with the replacements of replace(String, CharToStringMapper); a write failure is rethrown unchecked. */
    public static final void replace(final Appendable out, final CharSequence text, final StringUtil.CharToStringMapper mapper) {
        try {
            for (int i = 0; i < text.length(); i++) {
                final char c = text.charAt(i);
                final String replacement = mapper.getReplacement(c);
                if (replacement != null) out.append(replacement);
                else out.append(c);
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
