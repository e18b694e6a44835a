// Stands in for Acme.Crypto.ShaHash (ACME Labs crypto classes, not on Maven Central):
// an incremental SHA-1 hash, here over java.security.MessageDigest.
package Acme.Crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ShaHash {

    private final MessageDigest digest;

    public ShaHash() {
        try {
            this.digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 is not available", e);
        }
    }

    /** Adds the low byte of each character of the string. */
    public void addASCII(String s) {
        final int n = s.length();
        for (int i = 0; i < n; i++) {
            this.digest.update((byte) s.charAt(i));
        }
    }

    public void add(byte[] b, int off, int len) {
        this.digest.update(b, off, len);
    }

    /** The 20-byte hash of everything added so far; the hash then starts afresh. */
    public byte[] get() {
        return this.digest.digest();
    }
}
