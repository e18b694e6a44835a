package core.traction.sdk.util;

import com.bralatix.sdk.admin.Login;

import java.util.Objects;

import tsi.auth.AuthException;
import tsi.auth.LoggedInUser;
import tsi.auth.LoginExceptionUtil;

/**
 * Result of a special key-based verification of a login.
 */
public abstract class SpecialKeyBasedLoginVerificationResult {

	/**
	 * Shared result for when no verification happened: it is not verified and its user is null
	 * rather than an exception.
	 */
	public static final SpecialKeyBasedLoginVerificationResult NONE = new SpecialKeyBasedLoginVerificationResult() {

		@Override
		public final boolean isVerified() {
			return false;
		}

		@Override
		public final LoggedInUser getLoggedInUser() {
			return null;
		}
	};

	/**
	 * Result for a key that did not verify. Asking it for the user throws the welcome exception
	 * built for the stored login.
	 */
	private static final class InvalidKeyResult extends SpecialKeyBasedLoginVerificationResult {

		private final Login<?> login;

		private InvalidKeyResult(Login<?> login) {
			this.login = login;
		}

		@Override
		public final boolean isVerified() {
			return false;
		}

		@Override
		public final LoggedInUser getLoggedInUser() throws AuthException {
			throw LoginExceptionUtil.welcomeException(login);
		}
	}

	private static final class SuccessfulResult extends SpecialKeyBasedLoginVerificationResult {

		private final LoggedInUser loggedIn;

		private SuccessfulResult(LoggedInUser loggedIn) {
			this.loggedIn = loggedIn;
		}

		@Override
		public final boolean isVerified() {
			return true;
		}

		@Override
		public final LoggedInUser getLoggedInUser() {
			return this.loggedIn;
		}
	}

	/**
	 * A null login is rejected here, so getLoggedInUser always has a login to build its exception
	 * from.
	 */
	public static final SpecialKeyBasedLoginVerificationResult forInvalidKey(Login<?> login) {
		Objects.requireNonNull(login, "Login");
		return new InvalidKeyResult(login);
	}

	/**
	 * Creates a discriminated result for a successful verification.
	 *
	 * @param loggedIn The LoggedInUser that is now logged in.
	 * @return The result object.
	 */
	public static final SpecialKeyBasedLoginVerificationResult forSuccesfulVerification(LoggedInUser loggedIn) {
		Objects.requireNonNull(loggedIn, "LoggedInUser");
		return new SuccessfulResult(loggedIn);
	}

	/**
	 * Determines if the verification of the key corresponded to an entity having logged in (true) or not (false).
	 * This can be used as a simple boolean flag for determining if this was a successful login attempt or not.
	 *
	 * @return true if verification was successful, false otherwise.
	 */
	public abstract boolean isVerified();

	/**
	 * Get access to the LoggedInUser that has now logged in.  For an invalid key an AuthException is thrown;
	 * when no verification took place, null is returned.
	 *
	 * @return LoggedInUser that has successfully logged in, or null.
	 * @throws AuthException if the key was invalid.
	 */
	public abstract LoggedInUser getLoggedInUser() throws AuthException;
}
