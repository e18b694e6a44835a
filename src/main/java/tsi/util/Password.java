package tsi.util;

import java.security.SecureRandom;

/**
 * Generates random passwords, such as the temporary password sent for a password reset.
 * Usage: {@code new Password().setPasswordLength(10).generate()}.
 */
public final class Password {

    /** Letters and digits, without the look-alikes 0/O, 1/l/I, so a mailed password can be typed. */
    private static final String CHARACTERS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    private int passwordLength = 8;

    public Password setPasswordLength(final int passwordLength) {
        this.passwordLength = passwordLength;
        return this;
    }

    public String generate() {
        final StringBuilder ret = new StringBuilder(passwordLength);
        for (int i = 0; i < passwordLength; i++) {
            ret.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return ret.toString();
    }
}
