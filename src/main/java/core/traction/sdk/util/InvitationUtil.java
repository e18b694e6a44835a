/*
 * Handles invitation logins. setInvitationUserProperties stores who invited a user and when,
 * encrypted, plus a welcome-complete flag, and StoredInvitationImpl reads these back and builds
 * the key parameter from user id, sender id and timestamp. getInvitationKeyMatcher reverses that
 * key, rejecting it at the first failed stage with a specific error, and otherwise returns a
 * matcher that compares the key's sender and timestamp with the stored ones. verifyInvitation
 * reads the key from the request and turns the matcher's answer into a login result.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.admin.Login;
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
     * Sender and timestamp are saved journal-encrypted, the welcome flag as a plain boolean.
     */
    public static final String PROP_NAME_INVITATION_SENDER = "invitation_sender";
    public static final String PROP_NAME_INVITATION_TIMESTAMP = "invitation_timestamp";
    public static final String PROP_NAME_INVITATION_WELCOME_COMPLETE =
            "invitation_welcome_complete";
    
    
    /**
     * Reported by RealInvitationKeyMatcher whenever the key's values don't match the stored
     * invitation.
     */
    private static final SpecialLoginKeyMatcher.ErrorType PROPERTIES_MISMATCH = new SpecialLoginKeyMatcher.ErrorType() {
        @Override
        public final String toString() {
            return "PROPERTIES_MISMATCH";
        }
        
        @Override
        public final String getLogMessage() {
            return "Properties do not match.";
        }
    };

    
    /**
     * One value per stage at which getInvitationKeyMatcher can reject a key.
     */
    private static enum InvitationErrorType implements SpecialLoginKeyMatcher.ErrorType {
        NO_USER_ID,
        NO_SUCH_USER_ID,
        INVALID_SENDER_USER_ID,
        INVALID_TIME_STAMP, 
        NO_INVITATION_PROPERTIES;
    }
    
    
    /**
     * Returned for a key that passed each parsing check. keyIsPresent needs only a valid stored
     * invitation, while matches also requires the welcome not to be complete and the key's sender
     * and timestamp to equal the stored ones.
     */
    private static final class RealInvitationKeyMatcher
            extends SpecialLoginKeyMatcher {
        
        private final UserDataInterpreter userData;
        private final StoredInvitationImpl storedInvitation;
        
        private final int senderIdToMatch;
        private final long timeStampToMatch;
        
        private RealInvitationKeyMatcher(final UserDataInterpreter userData,
                final StoredInvitationImpl storedInvitation,
                final int senderIdToMatch, final long timeStampToMatch) {
            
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
            return storedInvitation.verifyProperties(
                    senderIdToMatch, timeStampToMatch);
        }
        
        @Override
        public final User_ getUser() {
            return userData.getUser();
        }
        
        @Override
        public final SpecialLoginKeyMatcher.ErrorType getErrorType() {
            if (matches()) {
                return null;
            }
            return PROPERTIES_MISMATCH;
        }
    }
    
    
    /**
     * Snapshot of one user's stored invitation properties, read once in getInstance; later
     * property changes are not reflected.
     */
    private static final class StoredInvitationImpl
            implements StoredInvitation {
        
        
        private final int userId;
        
        private final int invitingUserId;
        private final long timeStamp;
        
        private final boolean invitationWelcomeCompleted;
        
        
        
        private static final StoredInvitationImpl
                getInstance(final UserDataInterpreter userData) {
            
            // Missing or unparsable values become Integer.MIN_VALUE and Long.MIN_VALUE; the
            // negative timestamp then makes isValid return false.
            final GetProperty userProps = userData.getPropertiesNoDefaults();
            
            final int invitingUserId = NativeTypeConversion.stringToInt(SimpleProperties.loadJournalEncrypted(
                    userProps, PROP_NAME_INVITATION_SENDER, null), Integer.MIN_VALUE);
            final long timeStamp = NativeTypeConversion.stringToLong(SimpleProperties.loadJournalEncrypted(
            		userProps, PROP_NAME_INVITATION_TIMESTAMP, null), Long.MIN_VALUE);
            
            return new StoredInvitationImpl(
                    userData.getUser().getId(),
                    invitingUserId, timeStamp,
                    userData.invitationWelcomeCompleted());
        }
        
        
        private StoredInvitationImpl(final int userId,
                final int invitingUserId, final long timeStamp,
                final boolean invitationWelcomeCompleted) {
            
            this.userId = userId;
            this.invitingUserId = invitingUserId;
            this.timeStamp = timeStamp;
            
            this.invitationWelcomeCompleted = invitationWelcomeCompleted;
        }
        
        
        /**
         * Valid only when the inviting user is a valid non-visitor and the timestamp lies between
         * 0 and now, so a timestamp later than the current time is rejected.
         */
        private final boolean isValid() {
            final User_ invitingUser = Engine.atoms.getUser(invitingUserId);
            if (invitingUser.isVisitor() || !invitingUser.isValid()) {
                return false;
            }
            
            if (timeStamp < 0 || timeStamp > System.currentTimeMillis()) {
                return false;
            }
            
            return true;
        }
        
        /**
         * Stored sender 42 and timestamp 1000 against a key with sender 42 and timestamp 1001
         * gives false; a completed welcome also gives false even when both match.
         */
        private final boolean verifyProperties(final int invitingUserId,
                final long timeStamp) {
            
            if (!isValid()
                    || invitationWelcomeCompleted
                    || this.invitingUserId != invitingUserId
                    || this.timeStamp != timeStamp) {
                
                return false;
            }
            
            return true;
        }
        
        
        @Override
        public final String getKeyUrlParameter() {
            // Null when invalid or when the welcome is complete; otherwise user 7, sender 42 and
            // timestamp 1000 give the spec 7:42:1000, which is encrypted and then base64-encoded.
            if (!isValid()) {
                return null;
            }
            
            if (invitationWelcomeCompleted) {
                // No key is offered once the welcome is complete.
                return null;
            }
            
            final StringBuilder spec = new StringBuilder();
            spec.append(userId);
            spec.append(":");
            spec.append(invitingUserId);
            spec.append(":");
            spec.append(timeStamp);

            // Parsed by getInvitationKeyMatcher on the other end.
            return Base64Util.getEncodedString(Crypt.journal_encrypt(spec.toString()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }
    
    
    /**
     * Defaults to true, so a user who never had the flag stored counts as having completed the
     * welcome.
     */
    public static final boolean invitationWelcomeCompleted(final GetProperty get) {
        return SimpleProperties.loadBoolean(get, PROP_NAME_INVITATION_WELCOME_COMPLETE, true);
    }
    
    /**
     * Records the current context user as sender, the current time as timestamp, and clears the
     * welcome flag; these are the values verifyProperties later compares a key against.
     */
    public static final void setInvitationUserProperties(final PutProperty store,
            final Context_ ctx) {
        
        SimpleProperties.saveJournalEncrypted(store, PROP_NAME_INVITATION_SENDER,
                String.valueOf(ctx.getUser().getId()));
        SimpleProperties.saveJournalEncrypted(store, PROP_NAME_INVITATION_TIMESTAMP,
                String.valueOf(System.currentTimeMillis()));
        
        SimpleProperties.saveBoolean(store, PROP_NAME_INVITATION_WELCOME_COMPLETE, false);
    }
    
    
    public static final SpecialLoginKeyMatcher getInvitationKeyMatcher(final String invitationKey) {
    	// The key is base64-encoded around the encrypted
    	// "userId:senderId:timeStamp" spec.
    	if (invitationKey == null) {
    		return SpecialLoginKeyMatcher.forError(SpecialLoginKeyMatcher.GenericErrorType.NO_KEY);
    	}
    	
        // A null result from decryption is reported as a bad key encoding.
        String key = Crypt.journal_decrypt(Base64Util.getDecodedString(invitationKey, Debug.user));
        if (key == null) {
            return SpecialLoginKeyMatcher.forError(SpecialLoginKeyMatcher.GenericErrorType.INVALID_KEY_ENCODING);
        }
        
        int sepIdx = key.indexOf(":");
        if (sepIdx == -1) {
            return SpecialLoginKeyMatcher.forError(InvitationErrorType.NO_USER_ID);
        }
        final String userId = key.substring(0, sepIdx);
        
        // An unparsable user id becomes Integer.MIN_VALUE before the lookup.
        final User_ user = Engine.atoms.getUser(NativeTypeConversion.stringToInt(userId, Integer.MIN_VALUE));
        if (!user.isValid() || user.isVisitor()) {
            return SpecialLoginKeyMatcher.forError(InvitationErrorType.NO_SUCH_USER_ID);
        }
        
        final UserDataInterpreter userData = user.getUserDataInterpreter();
        final StoredInvitationImpl storedInvitation =
                StoredInvitationImpl.getInstance(userData);
        
        // The key's user must have a valid stored invitation; from here on errors are built with
        // userData.
        if (!storedInvitation.isValid()) {
            return SpecialLoginKeyMatcher.forError(userData,
                    InvitationErrorType.NO_INVITATION_PROPERTIES);
        }
        
        // Drops the user id and its colon, leaving the sender id and timestamp for the two parses
        // below.
        key = key.substring(sepIdx + 1);
        
        sepIdx = key.indexOf(":");
        
        final String invitationSenderIdSpec = key.substring(0, sepIdx);
        final User_ senderUser = Engine.atoms.getUser(NativeTypeConversion.stringToInt(invitationSenderIdSpec, Integer.MIN_VALUE));
        if (!senderUser.isValid() || senderUser.isVisitor()) {
            return SpecialLoginKeyMatcher.forError(userData,
                    InvitationErrorType.INVALID_SENDER_USER_ID);
        }
        
        final String invitationTimeStampSpec = key.substring(sepIdx + 1);
        // Same range rule as isValid: an unparsable timestamp becomes Long.MIN_VALUE and fails the
        // negative check.
        final long invitationTimeStamp = NativeTypeConversion.stringToLong(invitationTimeStampSpec, Long.MIN_VALUE);
        if (invitationTimeStamp < 0
                || invitationTimeStamp > System.currentTimeMillis()) {
            
            return SpecialLoginKeyMatcher.forError(userData,
                    InvitationErrorType.INVALID_TIME_STAMP);
        }
        
        // The key's sender and timestamp go into the matcher so matches can compare them with the
        // stored values.
        return new RealInvitationKeyMatcher(userData, storedInvitation, 
                senderUser.getId(), invitationTimeStamp);
        
    }
    
    
    public static final StoredInvitation getStoredInvitation(final UserDataInterpreter userData) {
        return StoredInvitationImpl.getInstance(userData);
    }
    
    
    public static final SpecialKeyBasedLoginVerificationResult
            verifyInvitation(final AuthProvider auth,
            final TsiServletRequest req,
            Login<?> login) {
        
        // The key arrives in the inv request parameter; without it no invitation handling applies
        // and NONE is returned.
        String value = req.getDataParser().getValue("inv");
        
        if (value == null) {
            return SpecialKeyBasedLoginVerificationResult.NONE;
        } else {
            
            Debug.auth.println("Processing invitation key ", value);
            
            final SpecialLoginKeyMatcher matcher = 
            		InvitationUtil.getInvitationKeyMatcher(value);
            
            final User_ user = matcher.getUser();
            // With no user on the matcher the key is rejected without naming anyone.
            if (user == null) {
                return SpecialKeyBasedLoginVerificationResult.forInvalidKey(login);
            } else if (matcher.matches()) {
                return SpecialKeyBasedLoginVerificationResult.forSuccesfulVerification(
                		LoggedInUser.forInvitation(user, login));
            } else if (matcher.keyIsPresent()) {
                Debug.auth.println("Matched user ", user,
                        " with this invitation key, but the user has already used this invitation."
                        + " Redirecting to login form with user name prefilled.");
                login = login.toSimpleAsUser(user);
                
                return SpecialKeyBasedLoginVerificationResult.forInvalidKey(login);
            } else {
                Debug.auth.println("Matched user ", user,
                        " with this invitation key, but the invitation properties don't match."
                        + " Forged key?");
                return SpecialKeyBasedLoginVerificationResult.forInvalidKey(login);
            }
        }                                    
    }
}
