package com.bralatix.sdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.bralatix.sdk.file.FileInfo;

/** MD5 digests of file contents. */
public class MD5Util {

    /** The MD5 digest of some content, as bytes and as hex strings. */
    public static final class DigestResult {
        private final byte[] hash;

        DigestResult(final byte[] hash) {
            this.hash = hash;
        }

        public final byte[] hashBytes() {
            return hash.clone();
        }

        /** The hash as a hex number (without leading zeros). */
        public final String hashString() {
            return new BigInteger(1, hash).toString(16);
        }

        /** The hash as 32 hex digits. */
        public final String paddedHashString() {
            return HexUtil.getEncodedString(hash);
        }

        @Override
        public final String toString() {
            return paddedHashString();
        }
    }

    public static final MessageDigest getMessageDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    /** The MD5 digest of the bytes read from the stream. */
    public static final DigestResult digest(final InputStream in) throws IOException {
        final MessageDigest md = getMessageDigest();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) md.update(buffer, 0, n);
        return new DigestResult(md.digest());
    }

    /** The MD5 digest of the file's contents; a read failure is rethrown unchecked. */
    public static final DigestResult digest(final FileInfo file) {
        try (InputStream in = file.getInputStream()) {
            return digest(in);
        } catch (final IOException e) {
            throw new UncheckedIOException("Could not read " + file.getFilename() + " for its MD5 digest", e);
        }
    }
}
