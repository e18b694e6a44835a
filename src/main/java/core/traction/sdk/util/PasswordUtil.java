/*
 * Hashes and verifies passwords based on a stored hash version. New passwords always get the
 * salted `PasswordHash` string tagged with version 2. Verification treats version 2 as salted and
 * any other value as the classic MD5 digest. Each hash or test is timed with a `Meter` start, and
 * the matching end runs in `finally`, so failures are timed too. Rule checks for a new password
 * are delegated to the server's `PasswordRules`.
 */
package core.traction.sdk.util;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.admin.IllegalPasswordException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.journal.atom.User_;
import core.traction.journal.record.PasswordField;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import net.crackstation.security.PasswordHash;

import tsi.admin.ServerAdmin;

/**
 * This class handles validating passwords, and testing them against hashes, via the
 * {@link PasswordRules} singleton.
 */
public final class PasswordUtil {
	/**
	 * These versions are stored beside the hash in a `PasswordField`. `HASH_VERSION_LATEST` equals
	 * the salted version, and it is what `getPasswordField` writes.
	 */
	public static final int HASH_VERSION_MD5 = 1;
	public static final int HASH_VERSION_SECURE_SALTED = 2;
	public static final int HASH_VERSION_LATEST = 2;
	
	private static final String MD5_ALGORITHM = "MD5";
	
	public static final PasswordField getPasswordField( String rawPassword ) {
		// A null raw password gives a null field rather than a hash.
		return rawPassword == null ? null : new PasswordField( getSecureSaltedHash( rawPassword ), HASH_VERSION_LATEST );
	}

	public static final boolean testPassword( String storedPasswordHash, int storedPasswordHashVersion, String passwordToTest ) {		
		final boolean success;
		switch ( storedPasswordHashVersion ) {
		case HASH_VERSION_SECURE_SALTED: 
			success = testSecureSaltedHash( passwordToTest, storedPasswordHash );
			break;
		// Any version other than 2, including 1, 0 or an unknown number, is tested as a classic
		// hash.
		default:
			success = testClassicHash( passwordToTest, storedPasswordHash );
		}

		return success;
	}

	private static final boolean testClassicHash( String passwordToTest, String storedPasswordHash ) {
		// An empty stored hash must be rejected here, because every string starts with the empty
		// string and any password would otherwise pass.
		if ( passwordToTest == null || storedPasswordHash == null || storedPasswordHash.isEmpty() ) {
			return false;
		}

		final long start = Meter.passwordTestV1.start();
		try {
			final String testHash = getClassicHash( passwordToTest );
			// This is a prefix comparison: the test passes when the freshly computed string begins
			// with the stored string.
			return testHash.startsWith( storedPasswordHash );
		} finally {
			Meter.passwordTestV1.end( start );
		}
	}

	private static final boolean testSecureSaltedHash( String passwordToTest, String storedPasswordHash ) {
		// Only the password is null-checked here, and the stored hash is passed straight to the
		// library.
		if ( passwordToTest == null ) {
			return false;
		}

		final long start = Meter.passwordTestV2.start();
		try {
			return PasswordHash.validatePassword( passwordToTest, storedPasswordHash );
		} catch (NoSuchAlgorithmException e) {
			throw missingAlgorithmConfigurationException( e, "PBKDF2WithHmacSHA1" );
		} catch (InvalidKeySpecException e) {
			// This is wrapped without the error log that the hashing path writes.
			throw new ConfigurationException( e );
		} finally {
			Meter.passwordTestV2.end( start );
		}
	}

	@VisibleForTesting
	public static final String getClassicHash( String rawPassword ) throws ConfigurationException {
		final long start = Meter.passwordHashV1.start();
		try {
			final MessageDigest md = MessageDigest.getInstance( MD5_ALGORITHM );
			md.update( rawPassword.getBytes() );
			final byte[] digest = md.digest();
			// The MD5 digest bytes are decoded as UTF-8 into a `String`, and that string form is
			// what `testClassicHash` compares against.
			return new String( digest, StandardCharsets.UTF_8 );
		} catch (NoSuchAlgorithmException e) {
			throw missingAlgorithmConfigurationException( e, MD5_ALGORITHM );
		} finally {
			Meter.passwordHashV1.end( start );
		}
	}

	private static final String getSecureSaltedHash( String rawPassword ) throws ConfigurationException {
		final long start = Meter.passwordHashV2.start();
		try {
			// The salt is made inside the library and carried in the returned string, so
			// validation later needs only that string.
			return PasswordHash.createHash(rawPassword);
		} catch (NoSuchAlgorithmException e) {
			throw missingAlgorithmConfigurationException( e, "PBKDF2WithHmacSHA1" );
		} catch (InvalidKeySpecException e) {
			throw invalidKeySpecConfigurationException( e );
		} finally {
			Meter.passwordHashV2.end( start );
		}
	}

	/**
	 * Logs the error and returns the exception instead of throwing it, so callers write `throw`
	 * and the compiler sees that the method ends there.
	 */
	private static final ConfigurationException missingAlgorithmConfigurationException( final NoSuchAlgorithmException e, 
			final String algorithmName ) {
		Debug.logError(e, "Unable to use "+algorithmName+" to test/hash a password. This is required for TeamPage to run properly.");
		return new ConfigurationException("The algorithm "+algorithmName+" is required for TeamPage to run properly.", e);
	}

	private static final ConfigurationException invalidKeySpecConfigurationException( final InvalidKeySpecException e ) {
		Debug.logError(e, "There was an unexpected error hashing a new password.");
		return new ConfigurationException( "There was an unexpected error hashing a new password.", e );
	}

	/* When actually changing a user's password, we need to check it against the password rules. */
	public static final void  checkNewPasswordLegalX( User_ user, final String newPassword ) throws IllegalPasswordException {
		// The rules come from the server's data interpreter, and passing the user lets them vary
		// by user. Rule violations surface as `IllegalPasswordException`.
		ServerAdmin.getServerDataInterpreter().getPasswordRules().checkX( user, newPassword);
	}
}
