package com.bralatix.sdk.util;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;

/** Base64 encoding and decoding (MIME decoding, so line breaks in the input are ignored). */
public class Base64Util {

    /** Base64 of the bytes on one line. */
    public static final String getEncodedString(final byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Base64 of the bytes, lineLength input bytes to a line (one line if lineLength is not positive or MAX_VALUE). */
    public static final String getEncodedString(final byte[] bytes, final int lineLength) {
        final String encoded = getEncodedString(bytes);
        if (lineLength <= 0 || bytes.length <= lineLength) return encoded;
        final int chars = (lineLength + 2) / 3 * 4;
        final StringBuilder sb = new StringBuilder(encoded.length() + encoded.length() / chars * 2);
        for (int i = 0; i < encoded.length(); i += chars) {
            if (i > 0) sb.append("\r\n");
            sb.append(encoded, i, Math.min(encoded.length(), i + chars));
        }
        return sb.toString();
    }

    /** The UTF-8 text encoded in base64, or null (the problem logged to log) if it is not valid base64. */
    public static final String getDecodedString(final String base64, final NamedLogWriter log) {
        if (base64 == null) return null;
        try {
            return new String(Base64.getMimeDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
        } catch (final IllegalArgumentException e) {
            Debug.logWarning(log, e, "Invalid base64 data");
            return null;
        }
    }

    /** Prints the decoded UTF-8 text (urlSafe: the input uses the URL-safe alphabet); invalid input prints nothing and is logged. */
    public static final void printDecodedString(final String base64, final boolean urlSafe, final PrintWriter out, final NamedLogWriter log) {
        if (base64 == null) return;
        try {
            final byte[] bytes = urlSafe ? Base64.getUrlDecoder().decode(base64.trim()) : Base64.getMimeDecoder().decode(base64.trim());
            out.print(new String(bytes, StandardCharsets.UTF_8));
        } catch (final IllegalArgumentException e) {
            Debug.logWarning(log, e, "Invalid base64 data");
        }
    }

    public static final void printEncodedString(final byte[] bytes, final int lineLength, final PrintWriter out, final NamedLogWriter log) {
        if (bytes == null) {
            Debug.logWarning(log, "No data to encode in base64");
            return;
        }
        out.print(getEncodedString(bytes, lineLength));
    }
}
