package core.traction.sdk.util;

import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.journal.record.PasswordField;
import core.traction.sdk.OtherUserContext;

import java.io.IOException;
import java.time.Duration;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.SpecialLoginKeyMatcher;
import tsi.auth.AuthProvider;
import tsi.auth.LoggedInUser;
import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;
import tsi.sdk.admin.AdminRecord_;
import tsi.sdk.props.MasterPropStore;
import tsi.util.Crypt;

/**
 * OTP: One Time Password. Slang for a key-based auth key.
 *
 */
public final class OTPUtil {

    private static final String USER_PROP_NAMESPACE_OTP = "otp";
    private static final String USER_PROP_NAME_OTP_HASH = "hash";
    private static final String USER_PROP_NAME_OTP_HASH_VERSION = "hash_version";
    private static final String USER_PROP_NAME_OTP_EXPIRATION = "expiration";

    private static final Duration MAX_DURATION = Duration.ofSeconds(120L);

    /**
     * Used when the user and stored OTP exist but the supplied hash does not match; toString gives
     * a stable name for logs.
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
     * Helps the matcher suitably create error types
     *
     *
     */
    private static enum OTPErrorType implements SpecialLoginKeyMatcher.ErrorType {
        /**
         * There is no user ID in the key. The default UserDataInterpreter can be
         * used.
         */
        NO_USER_ID,
        /**
         * There is a user id in the key. But the user indicated by the key ID does
         * not exist; or if it does, it's the visitor object. UserDataInterpreter can
         * be used.
         */
        NO_SUCH_USER_ID,
        /**
         * There is a user id, but no stored properties available for this OTP.
         * UserDataInterpreter can be used.
         */
        NO_PROPERTIES,
        /**
         * There is a user id and OTP properties exist, but the OTP hash is not
         * supplied as part of the key -- invalid key.
         */
        NO_HASH;
    }

    /**
     * Represents both the token used as well as what is stored in the user
     * property store.
     *
     *
     */
    public static final class StoredOTP {

        private static final StoredOTP getInstance(UserDataInterpreter userData, Date now) {
            GetProperty otpProps = userData.getPropertiesNoDefaults().getNamespace(USER_PROP_NAMESPACE_OTP);
            // The hash is stored journal-encrypted and loaded without defaults, so a missing hash
            // reads as null and the OTP counts as invalid.
            return new StoredOTP(userData.getUser().getId(), SimpleProperties.loadJournalEncrypted(otpProps, USER_PROP_NAME_OTP_HASH),
                    expired(now, otpProps));
        }

        private static final StoredOTP getInstance(int userId, String hash) {
            // OTPs built from a freshly generated hash are never marked expired.
            return new StoredOTP(userId, hash, false);
        }

        private static final boolean expired(Date now, GetProperty otpProps) {
            if (now == null) {
                return true;
            }
            Date expiration = SimpleProperties.loadDate(otpProps, USER_PROP_NAME_OTP_EXPIRATION, null);
            // A missing expiration counts as expired, so an OTP with no expiration date never
            // validates.
            return expiration == null || now.after(expiration);
        }

        private final int userId;
        private final String hash;
        private final boolean expired;

        private StoredOTP(int userId, String hash, boolean expired) {
            this.userId = userId;
            this.hash = hash;
            this.expired = expired;
        }

        public final boolean isValid() {
            return hash != null && !expired;
        }

        public final boolean verify(String suppliedHash) {
            // isValid() goes first, so a null stored hash never reaches equals.
            return isValid() && hash.equals(suppliedHash);
        }

        public final String getKeyUrlParameter() {
            if (!isValid()) {
                return null;
            }
            StringBuilder spec = new StringBuilder();
            spec.append(userId);
            spec.append(":");
            spec.append(hash);
            // The plain form is "userId:hash", e.g. "42:abc..."; getOTPKeyMatcher splits it at the
            // first ":".
            return Crypt.journal_encrypt(spec.toString());
        }

    }

    /**
     * This class matches user, stored OTP data and the hash.
     *
     *
     */
    private static final class RealKeyMatcher extends SpecialLoginKeyMatcher {
        private final UserDataInterpreter userData;
        private final StoredOTP storedOtp;
        private final String hash;

        private RealKeyMatcher(UserDataInterpreter userData, StoredOTP storedOtp, String hash) {
            this.userData = userData;
            this.storedOtp = storedOtp;
            this.hash = hash;
        }

        @Override
        public final boolean keyIsPresent() {
            return storedOtp.isValid();
        }

        @Override
        public final boolean matches() {
            // storedOtp is not expired, hash is good.
            return storedOtp.verify(hash);
        }

        @Override
        public final User_ getUser() {
            return userData.getUser();
        }

        @Override
        public final ErrorType getErrorType() {
            // Any failure, including an expired OTP, is reported as a mismatch here.
            if (matches()) {
                return null;
            }
            // user exists and stored props exist, but the hashes don't match.
            return PROPERTIES_MISMATCH;
        }

    }

    public static final OneTimeLoginMessage createOneTimeLoginMessage(Context_ ctx, User_ user, String sendToAddress) throws AddressException {
        return OneTimeLoginMessage.createInstance(ctx, user, sendToAddress);
    }

    /**
     * If the user has an OTP password set, it is cleared. Caller is responsible
     * for commiting changes.
     *
     * @param userProps
     *
     * @see #consumeOTP(core.traction.journal.atom.User_)
     */
    public static final void clearOneTimePasswordKey(PutProperty userProps) {
        PutProperty otpProps = userProps.getNamespace(USER_PROP_NAMESPACE_OTP);
        SimpleProperties.saveJournalEncrypted(otpProps, USER_PROP_NAME_OTP_HASH, null);
        // Only the hash and expiration are cleared; the hash version is left, unlike in
        // consumeOTP.
        otpProps.removeProperty(USER_PROP_NAME_OTP_EXPIRATION);
    }

    public static final StoredOTP generateAndSetOTP(Context_ ctx, PutProperty store) {
        PutProperty otpProps = store.getNamespace(USER_PROP_NAMESPACE_OTP);
        // Expiration is set to today's date plus MAX_DURATION, and expired() treats any time after
        // it as expired.
        SimpleProperties.saveDate(otpProps, USER_PROP_NAME_OTP_EXPIRATION, new Date(ctx.getTodaysDate().getTime() + MAX_DURATION.toMillis()));
        PasswordField pw = PasswordUtil.getPasswordField(ctx.getServer().createPasswordForNewUser(64));
        SimpleProperties.saveJournalEncrypted(otpProps, USER_PROP_NAME_OTP_HASH, pw.hash);
        SimpleProperties.saveInt(otpProps, USER_PROP_NAME_OTP_HASH_VERSION, pw.version);
        // The returned OTP holds the id of the context user, not of the owner of the given store,
        // so the two must be the same user for the key to match.
        return StoredOTP.getInstance(ctx.user().getId(), pw.hash);
    }

    /**
     * Consumes the OTP for this given user.
     *
     * @param user
     * @throws IOException
     * @throws SettingsChangeException
     * @see #clearOneTimePasswordKey(com.bralatix.sdk.props.PutProperty)
     */
    public static final void consumeOTP(User_ user) throws IOException, SettingsChangeException {
        PropStore store = MasterPropStore.getUserStoreReadWrite(user.getUserData(), OtherUserContext.forUser(user));
        PropStore otpStore = store.getNamespace(USER_PROP_NAMESPACE_OTP);
        otpStore.removeProperty(USER_PROP_NAME_OTP_EXPIRATION);
        // overwrite and invalidate the last hash
        SimpleProperties.saveJournalEncrypted(otpStore, USER_PROP_NAME_OTP_HASH, null);
        otpStore.removeProperty(USER_PROP_NAME_OTP_HASH_VERSION);
        // Unlike clearOneTimePasswordKey, this commits itself, and throws if the commit fails.
        store.commitChangesWithExceptionOnError(AdminRecord_.createInstance());
        Debug.auth.println(user, " consumed a one-time password");
    }

    public static final SpecialKeyBasedLoginVerificationResult verifyOTP(AuthProvider auth, TsiServletRequest req, Login<?> login) {
        // "lk" is the same parameter name OneTimeLoginMessage puts on the login URL.
        String key = req.getDataParser().getValue("lk");
        if (key == null) {
            return SpecialKeyBasedLoginVerificationResult.NONE;
        }
        Debug.auth.println("Processing OTP key");
        SpecialLoginKeyMatcher matcher = getOTPKeyMatcher(key, req.getTodaysDate());
        User_ user = matcher.getUser();
        if (user == null) {
            return SpecialKeyBasedLoginVerificationResult.forInvalidKey(login);
        }
        if (matcher.matches()) {
            return SpecialKeyBasedLoginVerificationResult.forSuccesfulVerification(LoggedInUser.forOneTimePassword(user, login));
        } else if (!matcher.keyIsPresent()) {
            Debug.auth.println("Matched user ", user, " with this invitation key, but the user has already used this invitation. Redirecting to login form with user name prefilled.");
            login = login.toSimpleAsUser(user);
        } else {
            Debug.auth.println("Matched user ", user, " with this OTP key, but the OTP properties don't match. Forged key?");
        }
        return SpecialKeyBasedLoginVerificationResult.forInvalidKey(login);
    }

    /**
     * The decrypted key has the form <code>userId:hash</code>.
     *
     * @param otpKey the encrypted key
     * @param now the current date
     * @return a matcher for the key, or an error matcher
     */
    public static final SpecialLoginKeyMatcher getOTPKeyMatcher(String otpKey, Date now) {
        if (otpKey == null) {
            return SpecialLoginKeyMatcher.forError(SpecialLoginKeyMatcher.GenericErrorType.NO_KEY);
        }
        String key = Crypt.journal_decrypt(otpKey);
        if (key == null) {
            return SpecialLoginKeyMatcher.forError(SpecialLoginKeyMatcher.GenericErrorType.INVALID_KEY_ENCODING);
        }
        int sepIdx = key.indexOf(":");
        if (sepIdx == -1) {
            return SpecialLoginKeyMatcher.forError(OTPErrorType.NO_USER_ID);
        }
        // An unparsable id becomes Integer.MIN_VALUE, which is expected to give an invalid user
        // here rather than null.
        User_ user = Engine.atoms.getUser(NativeTypeConversion.stringToInt(key.substring(0, sepIdx), Integer.MIN_VALUE));
        if (!user.isValid() || user.isVisitor()) {
            return SpecialLoginKeyMatcher.forError(OTPErrorType.NO_SUCH_USER_ID);
        }
        UserDataInterpreter userData = user.getUserDataInterpreter();
        StoredOTP storedOtp = StoredOTP.getInstance(userData, now);
        // Checked before parsing the hash, so expired or absent OTPs are rejected without looking
        // at the supplied hash.
        if (!storedOtp.isValid()) {
            // even if OTP stored properties exist for a user, expiration could kick in (isValid == false)
            return SpecialLoginKeyMatcher.forError(userData, OTPErrorType.NO_PROPERTIES);
        }
        // extract hash:
        key = key.substring(sepIdx + 1);
        // Only the last ":" segment is kept as the hash; with no further ":" the index is -1 and
        // the whole remainder is used.
        sepIdx = key.indexOf(":");

        String hash = key.substring(sepIdx + 1);
        if (StringUtils.isBlank(hash)) {
            return SpecialLoginKeyMatcher.forError(userData, OTPErrorType.NO_HASH);
        }
        // user and stored props exist, key could be forged.
        return new RealKeyMatcher(userData, storedOtp, hash);
    }

}
