package com.bralatix.sdk.util;

import com.google.common.net.MediaType;

/** Tests of content type specifications (parameters such as charset are allowed and ignored unless asked for). */
public class MimeTypeUtil {

    private static final MediaType TEXT_HTML = MediaType.create("text", "html");
    private static final MediaType TEXT_PLAIN = MediaType.create("text", "plain");

    /** The parsed type, or null if the spec cannot be parsed. */
    private static final MediaType parse(final String contentType) {
        if (contentType == null || contentType.isBlank()) return null;
        try {
            return MediaType.parse(contentType.trim());
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    /** Whether the main and sub types of the spec are those of type (parameters ignored). */
    public static final boolean matchesMainAndSubTypes(final String contentType, final MediaType type) {
        final MediaType parsed = parse(contentType);
        return parsed != null && parsed.type().equalsIgnoreCase(type.type()) && parsed.subtype().equalsIgnoreCase(type.subtype());
    }

    public static final boolean isTextContentType(final String contentType) {
        final MediaType parsed = parse(contentType);
        return parsed != null && "text".equalsIgnoreCase(parsed.type());
    }

    public static final boolean isTextHtmlContentType(final String contentType) {
        return matchesMainAndSubTypes(contentType, TEXT_HTML);
    }

    public static final boolean isTextPlainContentType(final String contentType) {
        return matchesMainAndSubTypes(contentType, TEXT_PLAIN);
    }

    public static final boolean hasCharsetParameter(final String contentType) {
        final MediaType parsed = parse(contentType);
        return parsed != null && parsed.charset().isPresent();
    }
}
