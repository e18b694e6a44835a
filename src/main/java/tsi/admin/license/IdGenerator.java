package tsi.admin.license;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Generates the random identifiers of a new licence: the licence ID, an owner key and an owner
 * password. Each call gives a fresh value.
 */
public final class IdGenerator {

    private static final String PASSWORD_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
    private static final int PASSWORD_LENGTH = 16;

    private final SecureRandom random = new SecureRandom();

    /** A licence ID: four groups of four upper-case hex digits, e.g. 3F2A-09BC-77D1-E4A0. */
    public final String generateLicenseId() {
        final String hex = randomHex(8).toUpperCase();
        return hex.substring(0, 4) + '-' + hex.substring(4, 8) + '-' + hex.substring(8, 12) + '-' + hex.substring(12, 16);
    }

    /** An owner key: 32 lower-case hex digits. */
    public final String generateOwnerKey() {
        return randomHex(16);
    }

    /** An owner password of letters and digits, leaving out the easily confused ones. */
    public final String generateOwnerPassword() {
        final StringBuilder sb = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            sb.append(PASSWORD_CHARACTERS.charAt(this.random.nextInt(PASSWORD_CHARACTERS.length())));
        }
        return sb.toString();
    }

    private final String randomHex(final int byteCount) {
        final byte[] bytes = new byte[byteCount];
        this.random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
