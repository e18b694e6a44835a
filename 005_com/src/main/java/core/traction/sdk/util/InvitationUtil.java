/*
 * Creates and checks invitation login keys for users. setInvitationUserProperties stores the
 * sender ID and current time (both journal-encrypted) in the user's properties and marks the
 * welcome as not completed. While that flag is false, StoredInvitationImpl builds the key
 * "userId:senderId:timeStamp", encrypts it and Base64-encodes it. getInvitationKeyMatcher reverses
 * these steps and validates each part. It returns a matcher that compares the key's sender and
 * time stamp with the stored ones. verifyInvitation reads the "inv" request parameter and maps the
 * matcher's outcome to a login verification result.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Base64Util;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;

import tsi.admin.SpecialLoginKeyMatcher;
import tsi.admin.StoredInvitation;
import tsi.auth.AuthProvider;
import tsi.auth.LoggedInUser;
import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;
import tsi.util.Crypt;

public final class InvitationUtil {

	/**
	 * The sender and time stamp properties are saved and loaded journal-encrypted; the welcome
	 * flag is a plain boolean.
	 */
	public static final String PROP_NAME_INVITATION_WELCOME_COMPLETE = "invitation_welcome_complete";
	public static final String PROP_NAME_INVITATION_SENDER = "invitation_sender";
	public static final String PROP_NAME_INVITATION_TIMESTAMP = "invitation_timestamp";

	/**
	 * An error that indicates the invitation properties are present, but don't match
	 * the information presented in the invitation key URL.
	 */
	private static final SpecialLoginKeyMatcher.ErrorType PROPERTIES_MISMATCH =
			new SpecialLoginKeyMatcher.ErrorType() {
		@Override
		public final String toString() {
			return "PROPERTIES_MISMATCH";
		}
		@Override
		public final String getLogMessage() {
			return "Properties do not match.";
		}
	};

	private enum InvitationErrorType
	implements
	SpecialLoginKeyMatcher.ErrorType {

		/**
		 * The encoded key is correctly Base64-encoded and encrypted, but did
		 * not contain the expected format of&nbsp;{@code <userId>:[other stuff]}.
		 */
		NO_USER_ID,
		/**
		 * The recipient user ID could not be matched to a valid user.
		 */
		NO_SUCH_USER_ID,
		/**
		 * The sender user ID could not be matched to a valid invitation sender user.
		 */
		INVALID_SENDER_USER_ID,
		/**
		 * The time stamp is negative or not in the past.
		 */
		INVALID_TIME_STAMP,
		/**
		 * There are no valid invitation properties present in this user.
		 */
		NO_INVITATION_PROPERTIES;
	}

	/**
	 * Built only after every part of the key has parsed and checked out; keyIsPresent reports
	 * whether the stored properties are valid, and matches also requires them to equal the key's
	 * values.
	 */
	private static final class RealInvitationKeyMatcher
	extends SpecialLoginKeyMatcher {
		private final UserDataInterpreter userData;
		private final StoredInvitationImpl storedInvitation;
		private final int senderIdToMatch;
		private final long timeStampToMatch;
		private RealInvitationKeyMatcher(
				UserDataInterpreter userData,
				StoredInvitationImpl storedInvitation,
				int senderIdToMatch,
				long timeStampToMatch) {
			this.userData = userData;
			this.storedInvitation = storedInvitation;
			this.senderIdToMatch = senderIdToMatch;
			this.timeStampToMatch = timeStampToMatch;
		}
		@Override
		public final boolean keyIsPresent() {
			return storedInvitation.isValid();
		}
		@Override
		public final boolean matches() {
			return storedInvitation.verifyProperties(senderIdToMatch, timeStampToMatch);
		}
		@Override
		public final User_ getUser() {
			return userData.getUser();
		}
		@Override
		public final ErrorType getErrorType() {
			// A null error type means the key matched; any mismatch is reported as
			// PROPERTIES_MISMATCH.
			if (matches()) return null;
			else           return PROPERTIES_MISMATCH;
		}
	}

	private static final class StoredInvitationImpl
	implements
	StoredInvitation {
		private final int userId;
		private final int invitingUserId;
		private final long timeStamp;
		private final boolean invitationWelcomeCompleted;
		private static final StoredInvitationImpl getInstance(UserDataInterpreter userData) {
			GetProperty userProps = userData.getPropertiesNoDefaults();
			// Missing or unreadable properties fall back to the minimum values.
			int invitingUserId = NativeTypeConversion.stringToInt(
					SimpleProperties.loadJournalEncrypted(userProps, PROP_NAME_INVITATION_SENDER, null),
					Integer.MIN_VALUE);
			// A missing time stamp becomes Long.MIN_VALUE, which isValid rejects because it is
			// negative.
			long timeStamp = NativeTypeConversion.stringToLong(
					SimpleProperties.loadJournalEncrypted(userProps, PROP_NAME_INVITATION_TIMESTAMP, null),
					Long.MIN_VALUE);
			return new StoredInvitationImpl(
					userData.getUser().getId(),
					invitingUserId,
					timeStamp,
					userData.invitationWelcomeCompleted());
		}
		private StoredInvitationImpl(
				int userId,
				int invitingUserId,
				long timeStamp,
				boolean invitationWelcomeCompleted) {
			this.userId = userId;
			this.invitingUserId = invitingUserId;
			this.timeStamp = timeStamp;
			this.invitationWelcomeCompleted = invitationWelcomeCompleted;
		}

		/**
		 * Valid means the stored sender resolves to a valid user who is not a visitor, and the
		 * time stamp lies between 0 and now inclusive.
		 */
		private final boolean isValid() {
			User_ invitingUser = Engine.atoms.getUser(invitingUserId);
			if (invitingUser.isVisitor() || !invitingUser.isValid()) return false;
			if (timeStamp < 0L || timeStamp > System.currentTimeMillis()) return false;
			return true;
		}

		/**
		 * Both stored values must equal the key's values exactly, on top of the checks in isValid.
		 */
		private final boolean verifyProperties(int invitingUserId, long timeStamp) {
			if (!isValid()
					|| (this.invitingUserId != invitingUserId)
					|| (this.timeStamp != timeStamp)) {
				/**
				 * The key properties failed to match, or some invitation property is not present.
				 */
				return false;
			}
			return true;
		}

		/**
		 * Can return {@code null} even when this is a valid invitation.
		 */
		@Override
		public final String getKeyUrlParameter() {
			// Returns null for an invalid invitation or one whose welcome is complete. Example:
			// user 12, sender 5, time 1000 gives "12:5:1000", which is then encrypted and
			// Base64-encoded.
			if (!isValid()) return null;
			if (invitationWelcomeCompleted) return null;
			StringBuilder spec = new StringBuilder();
			spec.append(userId);
			spec.append(":");
			spec.append(invitingUserId);
			spec.append(":");
			spec.append(timeStamp);
			return Base64Util.getEncodedString(Crypt.journal_encrypt(spec.toString()));
		}
	}

	/**
	 * The flag defaults to true, so a user who never had invitation properties counts as completed
	 * and gets no key.
	 */
	public static final boolean invitationWelcomeCompleted(GetProperty get) {
		return SimpleProperties.loadBoolean(get, PROP_NAME_INVITATION_WELCOME_COMPLETE, true);
	}

	/**
	 * The sender is the context's current user and the time stamp is now; setting the flag to
	 * false lets getKeyUrlParameter produce a key.
	 */
	public static final void setInvitationUserProperties(PutProperty store, Context_ ctx) {
		SimpleProperties.saveJournalEncrypted(
				store,
				PROP_NAME_INVITATION_SENDER,
				String.valueOf(ctx.getUser().getId()));
		SimpleProperties.saveJournalEncrypted(
				store,
				PROP_NAME_INVITATION_TIMESTAMP,
				String.valueOf(System.currentTimeMillis()));
		SimpleProperties.saveBoolean(store, PROP_NAME_INVITATION_WELCOME_COMPLETE, false);
	}
	public static final SpecialLoginKeyMatcher getInvitationKeyMatcher(String invitationKey) {
		if (invitationKey == null) return SpecialLoginKeyMatcher.forError(SpecialLoginKeyMatcher.GenericErrorType.NO_KEY);
		// Base64-decodes and then decrypts; a null result is reported as a bad key encoding.
		String key = Crypt.journal_decrypt(Base64Util.getDecodedString(invitationKey, Debug.user));
		if (key == null) return SpecialLoginKeyMatcher.forError(SpecialLoginKeyMatcher.GenericErrorType.INVALID_KEY_ENCODING);
		// The text before the first colon is the recipient user ID; with no colon the key has no
		// user ID.
		int sepIdx = key.indexOf(":");
		if (sepIdx == -1) return SpecialLoginKeyMatcher.forError(InvitationErrorType.NO_USER_ID);
		// An unparsable ID becomes Integer.MIN_VALUE before the lookup.
		User_ user = Engine.atoms.getUser(NativeTypeConversion.stringToInt(
				key.substring(0, sepIdx),
				Integer.MIN_VALUE));
		if (!user.isValid() || user.isVisitor()) return SpecialLoginKeyMatcher.forError(InvitationErrorType.NO_SUCH_USER_ID);
		UserDataInterpreter userData = user.getUserDataInterpreter();
		StoredInvitationImpl storedInvitation = StoredInvitationImpl.getInstance(userData);
		// The stored properties are checked before the key's own sender and time stamp; from here
		// on, errors carry userData, so the matcher still names the user.
		if (!storedInvitation.isValid()) return SpecialLoginKeyMatcher.forError(userData, InvitationErrorType.NO_INVITATION_PROPERTIES);
		// The remainder is "senderId:timeStamp", split at its first colon.
		key = key.substring(sepIdx + 1);
		sepIdx = key.indexOf(":");
		String invitationSenderIdSpec = key.substring(0, sepIdx);
		User_ senderUser = Engine.atoms.getUser(NativeTypeConversion.stringToInt(
				invitationSenderIdSpec,
				Integer.MIN_VALUE));
		if (!senderUser.isValid() || senderUser.isVisitor()) return SpecialLoginKeyMatcher.forError(userData, InvitationErrorType.INVALID_SENDER_USER_ID);
		String invitationTimeStampSpec = key.substring(sepIdx + 1);
		long invitationTimeStamp = NativeTypeConversion.stringToLong(invitationTimeStampSpec, Long.MIN_VALUE);
		// Applies the same 0-to-now range rule that isValid applies to the stored time stamp.
		if (invitationTimeStamp < 0L || invitationTimeStamp > System.currentTimeMillis()) return SpecialLoginKeyMatcher.forError(userData, InvitationErrorType.INVALID_TIME_STAMP);
		// The matcher compares the ID of the resolved sender user against the stored sender ID.
		return new RealInvitationKeyMatcher(userData, storedInvitation, senderUser.getId(), invitationTimeStamp);
	}
	public static final StoredInvitation getStoredInvitation(UserDataInterpreter userData) {
		return StoredInvitationImpl.getInstance(userData);
	}
	public static final SpecialKeyBasedLoginVerificationResult verifyInvitation(AuthProvider auth, TsiServletRequest req, Login<?> login) {
		final String key = req.getDataParser().getValue("inv");
		// Requests without the "inv" parameter are not invitation logins.
		if (key == null) return SpecialKeyBasedLoginVerificationResult.NONE;
		Debug.auth.println("Processing invitation key");
		SpecialLoginKeyMatcher matcher = getInvitationKeyMatcher(key);
		User_ user = matcher.getUser();
		// A matcher with no user is treated as an invalid key and keeps the login as given.
		if (user == null) return SpecialKeyBasedLoginVerificationResult.forInvalidKey(login);
		if (matcher.matches()) return SpecialKeyBasedLoginVerificationResult.forSuccesfulVerification(LoggedInUser.forInvitation(user, login));
		// The stored invitation is valid but differs from the key; the login is rebuilt with the
		// user's name, keeping the password and certificate.
		if (matcher.keyIsPresent()) {
			Debug.auth.println("Matched user ", user, " with this invitation key, but the user has already used this invitation. Redirecting to login form with user name prefilled.");
			login = new SimpleLogin(user.getName(), login.getPassword(), login.getClientCertificate());
			return SpecialKeyBasedLoginVerificationResult.forInvalidKey(login);
		}
		Debug.auth.println("Matched user ", user, " with this invitation key, but the invitation properties don't match. Forged key?");
		return SpecialKeyBasedLoginVerificationResult.forInvalidKey(login);
	}
}
