package core.traction.sdk.util;

import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.admin.SimpleLogin;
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
 * Utility functions for managing and working with one-time passwords (OTPs)
 * that can be used for login and encrypted user properties. Once a given OTP 
 * has been used, it's cleared and must therefore be regenerated and then
 * resent before the user can login using an OTP again.
 */ 
public final class OTPUtil {
  
  // property within user settings namespace (namespace: USER_PROP_NAMESPACE_OTP)
  private static final String USER_PROP_NAMESPACE_OTP = "otp";
  
  // property within user settings namespace (namespace: USER_PROP_NAMESPACE_OTP)
  private static final String USER_PROP_NAME_OTP_HASH = "hash";
  
  // property within user settings namespace (namespace: USER_PROP_NAMESPACE_OTP)
  private static final String USER_PROP_NAME_OTP_HASH_VERSION = "hash_version";

  // property within user settings namespace (namespace: USER_PROP_NAMESPACE_OTP)
  private static final String USER_PROP_NAME_OTP_EXPIRATION = "expiration";

  /**
   * 120 seconds.
   */
  private static final Duration MAX_DURATION = Duration.ofSeconds(120);

  private enum OTPErrorType implements SpecialLoginKeyMatcher.ErrorType { NO_USER_ID, NO_SUCH_USER_ID, NO_PROPERTIES, NO_HASH }
  /**
   * Built as an anonymous type, not an enum constant, so it can supply a log message as well as a
   * name.
   */
  private static final SpecialLoginKeyMatcher.ErrorType PROPERTIES_MISMATCH = new SpecialLoginKeyMatcher.ErrorType() {
    @Override
    public final String toString() { return "PROPERTIES_MISMATCH"; }
    @Override
    public final String getLogMessage() { return "Properties do not match."; }
  };

  public static final OneTimeLoginMessage createOneTimeLoginMessage(final Context_ ctx, final User_ user, final String sendToAddress) throws AddressException {
    return OneTimeLoginMessage.createInstance(ctx, user, sendToAddress);
  }
  
  /**
   * Implementation of {@link SpecialLoginKeyMatcher} that matches a supplied
   * hash against the user's stored OTP.
   */
  private static final class RealKeyMatcher extends SpecialLoginKeyMatcher {

    private final UserDataInterpreter userData;
    private final StoredOTP storedOtp;
    private final String hash;
    
    private RealKeyMatcher(final UserDataInterpreter userData, final StoredOTP storedOtp, final String hash) {
      super();
      this.userData = userData;
      this.storedOtp = storedOtp;
      this.hash = hash;
    }
    
    @Override
    public final boolean keyIsPresent() {
      // Only tells whether an unexpired OTP is stored. It says nothing about whether the supplied
      // hash matches.
      return storedOtp.isValid();
    }

    @Override
    public final boolean matches() {
      return storedOtp.verify(hash);
    }

    @Override
    public final User_ getUser() {
      return userData.getUser();
    }

    @Override
    public final ErrorType getErrorType() {
      // The result of matching is recomputed on every call. No error means a match.
      if (matches()) { return null; }
      return PROPERTIES_MISMATCH;
    }
  }
  
  /**
   * Stored representation of hash/expiration for OTP.
   */
  public static final class StoredOTP {
    
    /**
     * Returns an instance based on the user data in storage.
     * @param userData
     * @param now
     */
    private static final StoredOTP getInstance(final UserDataInterpreter userData, final Date now) {
      GetProperty otpProps = userData.getPropertiesNoDefaults().getNamespace(USER_PROP_NAMESPACE_OTP);
      final String hash = SimpleProperties.loadJournalEncrypted(otpProps, USER_PROP_NAME_OTP_HASH);
      // A missing hash or a missing expiration both make the instance invalid.
      return new StoredOTP(userData.getUser().getId(), hash, expired(now, otpProps));
    }

    /**
     * Returns a non-expired instance for the specified user id and hash.
     * @param userId
     * @param hash
     */
    private static final StoredOTP getInstance(final int userId, final String hash) {
      // Represents a freshly generated OTP, so expiry isn't checked.
      return new StoredOTP(userId, hash, false);
    }
    
    private static final boolean expired(final Date now, final GetProperty otpProps) {
      // With no current time, the OTP is treated as expired, failing closed.
      if (now == null) { return true; }
      final Date expiration = SimpleProperties.loadDate(otpProps, USER_PROP_NAME_OTP_EXPIRATION, null);
      // The OTP is still valid at the exact expiration instant and expires only after it.
      return (expiration == null || now.after(expiration));
    }
    
    private final int userId;
    private final String hash;
    private final boolean expired;
    
    private StoredOTP(final int userId, final String hash, final boolean expired) {
      this.userId = userId;
      this.hash = hash;
      this.expired = expired;
    }
    
    /**
     * Verifies that a StoredOTP instance represents a valid OTP.  It does NOT
     * verify a key's e.g. hash (see {@link #verify(String)}).
     */
    public final boolean isValid() {
      return (hash != null && !expired);
    }
    
    /**
     * Verifies a given hash against the StoredOTP instance.
     * @param suppliedHash
     * @return success flag
     */
    public final boolean verify(final String suppliedHash) {
      if (isValid() && hash.equals(suppliedHash)) { return true; }
      return false;
    }
    
    /**
     * Returns an encrypted key for URL query parameters, or null if this
     * instance is not valid.
     */
    public final String getKeyUrlParameter() {
      if (!isValid()) { return null; }
      StringBuilder spec = new StringBuilder();
      spec.append(this.userId);
      spec.append(":");
      spec.append(this.hash);
      // Creates the "userId:hash" form that getOTPKeyMatcher decrypts and splits.
      return Crypt.journal_encrypt(spec.toString());
    }
  }
  
  /**
   * Clears the one-time password, so it can't be used a second time.
   */
  public static final void clearOneTimePasswordKey(final PutProperty userProps) {
    PutProperty otpProps = userProps.getNamespace(USER_PROP_NAMESPACE_OTP);
    // Writing null clears the hash. Without a hash, StoredOTP.isValid is false even if an
    // expiration is left behind.
    SimpleProperties.saveJournalEncrypted(otpProps, USER_PROP_NAME_OTP_HASH, null);
    otpProps.removeProperty(USER_PROP_NAME_OTP_EXPIRATION);
  }
  
  /**
   * Generates and sets a new one-time password in the specified store.  
   * @param ctx
   * @param store
   * @return the generated key (must be cleared with 
   * {@link #consumeOTP(User_)} once a 
   * user has logged in, so it can't be reused)
   */
  public static final StoredOTP generateAndSetOTP(final Context_ ctx, final PutProperty store) {
    final PutProperty otpStore = store.getNamespace(USER_PROP_NAMESPACE_OTP);
    // The expiration is set to ctx.getTodaysDate(), the time of generation, plus MAX_DURATION.
    SimpleProperties.saveDate(otpStore, USER_PROP_NAME_OTP_EXPIRATION, new Date(ctx.getTodaysDate().getTime() + MAX_DURATION.toMillis()));
    // Only the hash of the generated password is stored. The plain password is discarded, and the
    // hash itself acts as the key.
    final PasswordField pw = PasswordUtil.getPasswordField(ctx.getServer().createPasswordForNewUser(64));
    SimpleProperties.saveJournalEncrypted(otpStore, USER_PROP_NAME_OTP_HASH, pw.hash);
    SimpleProperties.saveInt(otpStore, USER_PROP_NAME_OTP_HASH_VERSION, pw.version);
    // The id comes from ctx.user(), not from the owner of the store.
    return StoredOTP.getInstance(ctx.user().getId(), pw.hash);
  }
  
  /**
   * Must be called once a user has logged in using the one-time login,
   * so it can't be used a second time.
   * 
   * @param user that should get its one-time password consumed
   */
  public static final void consumeOTP(final User_ user) throws IOException, SettingsChangeException {
    final PropStore store = MasterPropStore.getUserStoreReadWrite(user.getUserData(), OtherUserContext.forUser(user));
    PropStore otpStore = store.getNamespace(USER_PROP_NAMESPACE_OTP);
    // Both the hash and the expiration are removed, so the OTP fails isValid, and the commit below
    // is what makes it stick.
    otpStore.removeProperty(USER_PROP_NAME_OTP_EXPIRATION);
    SimpleProperties.saveJournalEncrypted(store, USER_PROP_NAME_OTP_HASH, null);
    otpStore.removeProperty(USER_PROP_NAME_OTP_HASH_VERSION);
    
    // submit changes
    store.commitChangesWithExceptionOnError(AdminRecord_.createInstance());
    
    // log
    Debug.auth.println(user, " consumed a one-time password");
  }

  /* ---------------------------------------------------------------------------------------------------------------- */
  /* Logging in                                                                                                       */
  /* ---------------------------------------------------------------------------------------------------------------- */
  
  public static final SpecialKeyBasedLoginVerificationResult verifyOTP(final AuthProvider auth, final TsiServletRequest req, final Login<?> attemptedLogin) {
    // A missing "lk" parameter means this isn't an OTP login, which is different from an invalid
    // key.
    final String key = req.getDataParser().getValue("lk");
    
    if (key == null) {
      return SpecialKeyBasedLoginVerificationResult.NONE;
    }
    // otherwise...

    Debug.auth.println("Processing OTP key");
    final SpecialLoginKeyMatcher matcher = getOTPKeyMatcher(key, req.getTodaysDate());
    
    final User_ user = matcher.getUser();
    
    // Every error matcher reached without user data gives a null user, as with bad encoding or an
    // unknown user.
    if (user == null) {
      // tampered with/invalid key...
      return SpecialKeyBasedLoginVerificationResult.forInvalidKey(attemptedLogin);
    }
    // otherwise...
    if (matcher.matches()) {
      return SpecialKeyBasedLoginVerificationResult.forSuccesfulVerification(LoggedInUser.forOneTimePassword(user, attemptedLogin));
    }
    // otherwise...
    if (!matcher.keyIsPresent()) {
      Debug.auth.println("Matched user ", user, " with this invitation key, but the user has already used this invitation. Redirecting to login form with user name prefilled.");
      return SpecialKeyBasedLoginVerificationResult.forInvalidKey(new SimpleLogin(user.getName(), attemptedLogin.getPassword(), attemptedLogin.getClientCertificate()));
    }
    // otherwise...
    
    Debug.auth.println("Matched user ", user, " with this OTP key, but the OTP properties don't match. Forged key?");
    return SpecialKeyBasedLoginVerificationResult.forInvalidKey(attemptedLogin);
  }
  
  /**
   * Decrypts the specified key ("userId:hash") and returns a matcher for it.
   * @param otpKey
   * @param now
   */
  public static final SpecialLoginKeyMatcher getOTPKeyMatcher(final String otpKey, final Date now) {
    if (otpKey == null) {
      return SpecialLoginKeyMatcher.forError(SpecialLoginKeyMatcher.GenericErrorType.NO_KEY);
    }
    // otherwise...
    
    String key = Crypt.journal_decrypt(otpKey);
    if (key == null) { return SpecialLoginKeyMatcher.forError(SpecialLoginKeyMatcher.GenericErrorType.INVALID_KEY_ENCODING); }
    // yes, we know how to decrypt that...
    
    int sepIdx = key.indexOf(":");
    
    if (sepIdx == -1) { return SpecialLoginKeyMatcher.forError(OTPErrorType.NO_USER_ID); }
    // else: we know there's a USER

    User_ user = Engine.atoms.getUser(NativeTypeConversion.stringToInt(key.substring(0, sepIdx), Integer.MIN_VALUE));
    
    // Visitor accounts can never log in through an OTP.
    if (!user.isValid() || user.isVisitor()) {
      return SpecialLoginKeyMatcher.forError(OTPErrorType.NO_SUCH_USER_ID);
    }

    // unpack the rest
    final UserDataInterpreter userData = user.getUserDataInterpreter();
    
    // ... within the user props get the otp hash...
    final StoredOTP storedOtp = StoredOTP.getInstance(userData, now);
    
    // This is checked before looking at the supplied hash, so a missing or expired OTP reports
    // NO_PROPERTIES whatever the key holds.
    if (!storedOtp.isValid()) {
      return SpecialLoginKeyMatcher.forError(userData, OTPErrorType.NO_PROPERTIES);
    }
    // otherwise...
    
    key = key.substring(sepIdx + 1);
    // When the rest has no further colon, sepIdx is -1 and the hash below is the whole remainder.
    // Otherwise only the text after that colon is used.
    sepIdx = key.indexOf(":");

    // ... whose verifyhash should be equal to the one we just decoded
    final String hash = key.substring(sepIdx + 1);
    
    // A blank hash is rejected here so it can never be compared with a stored value.
    if (StringUtils.isBlank(hash)) {
      return SpecialLoginKeyMatcher.forError(userData, OTPErrorType.NO_HASH);
    }
    
    return new RealKeyMatcher(userData, storedOtp, hash);
  }
  
}
