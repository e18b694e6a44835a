// Stands in for net.crackstation.security.PasswordHash (a single public-domain class, not on Maven
// Central): salted PBKDF2WithHmacSHA1 password hashes over javax.crypto, stored as
// "iterations:salt:hash" with salt and hash in lower-case hex.
package net.crackstation.security;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordHash {

    public static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1";

    public static final int SALT_BYTE_SIZE = 24;
    public static final int HASH_BYTE_SIZE = 24;
    public static final int PBKDF2_ITERATIONS = 1000;

    private static final int ITERATION_INDEX = 0;
    private static final int SALT_INDEX = 1;
    private static final int PBKDF2_INDEX = 2;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A new salted hash of the password, as "iterations:salt:hash". */
    public static String createHash(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        final byte[] salt = new byte[SALT_BYTE_SIZE];
        RANDOM.nextBytes(salt);
        final byte[] hash = pbkdf2(password.toCharArray(), salt, PBKDF2_ITERATIONS, HASH_BYTE_SIZE);
        return PBKDF2_ITERATIONS + ":" + toHex(salt) + ":" + toHex(hash);
    }

    /** Whether the password gives the stored hash; a malformed stored hash never matches. */
    public static boolean validatePassword(String password, String correctHash)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        if ((password == null) || (correctHash == null)) {
            return false;
        }
        final String[] params = correctHash.split(":");
        if (params.length != 3) {
            return false;
        }
        final int iterations;
        final byte[] salt;
        final byte[] hash;
        try {
            iterations = Integer.parseInt(params[ITERATION_INDEX]);
            salt = fromHex(params[SALT_INDEX]);
            hash = fromHex(params[PBKDF2_INDEX]);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if ((iterations <= 0) || (hash.length == 0)) {
            return false;
        }
        final byte[] testHash = pbkdf2(password.toCharArray(), salt, iterations, hash.length);
        return slowEquals(hash, testHash);
    }

    /** Compares in time that depends only on the lengths. */
    private static boolean slowEquals(byte[] a, byte[] b) {
        int diff = a.length ^ b.length;
        for (int i = 0; (i < a.length) && (i < b.length); i++) {
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }

    private static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bytes)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        final PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bytes * 8);
        try {
            return SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    private static byte[] fromHex(String hex) {
        if ((hex.length() % 2) != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        final byte[] ret = new byte[hex.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return ret;
    }

    private static String toHex(byte[] array) {
        final StringBuilder ret = new StringBuilder(array.length * 2);
        for (byte b : array) {
            ret.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return ret.toString();
    }
}
