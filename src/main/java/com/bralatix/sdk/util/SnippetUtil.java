package com.bralatix.sdk.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/** Shortening of text for snippets, titles and log messages. */
public class SnippetUtil {

    private static final String DEFAULT_APPEND = "...";

    /** The text cut to at most max characters (the appended text included), or unchanged. */
    public static final String truncate(final String text, final int max) {
        return truncate(text, max, DEFAULT_APPEND);
    }

    public static final String truncate(final String text, final int max, final String append) {
        return text == null ? null : StringUtil.truncate(text, max, append);
    }

    /** As truncate; the appended text is asked for only when the text is cut. */
    public static final String truncate(final String text, final int max, final Supplier<String> append) {
        return text == null ? null : StringUtil.truncate(text, max, x -> append.get());
    }

    /** The text cut after a whole token (at white space or a comma) so that it is at most max characters long. */
    public static final String truncateTokenized(final String text, final int max, final String append) {
        return StringUtil.truncateTokenized(text, max, append);
    }

    public static final String truncateTokenized(final String text, final int max, final Supplier<String> append) {
        if (text == null || text.length() <= max) return text;
        return StringUtil.truncateTokenized(text, max, append.get());
    }

    /** String.valueOf(value), truncated. */
    public static final String truncatedToString(final Object value, final int max, final String append) {
        return truncate(String.valueOf(value), max, append);
    }

    /** The text cut so that its encoding in the charset (the appended text included) is at most maxBytes bytes. */
    public static final String truncateEncodedBytes(final String text, final int maxBytes, final Charset charset, final String append) {
        if (text == null || text.getBytes(charset).length <= maxBytes) return text;
        final int appendBytes = append.getBytes(charset).length;
        if (appendBytes > maxBytes) return "";
        final CharsetEncoder encoder = charset.newEncoder();
        final ByteBuffer out = ByteBuffer.allocate(maxBytes - appendBytes);
        final CharBuffer in = CharBuffer.wrap(text);
        encoder.encode(in, out, true);
        return text.substring(0, in.position()) + append;
    }

    /** A plain text snippet of at most max characters from HTML. */
    public static final String getTextSnippetFromHtml(final String html, final int max, final String append) {
        if (StringUtils.isBlank(html)) return "";
        final String text = StringUtil.collapseAndNormalizeWhitespace(StringUtil.HTML2PLAINTEXT.apply(html), true);
        return StringUtil.truncateTokenized(text, max, append);
    }
}
