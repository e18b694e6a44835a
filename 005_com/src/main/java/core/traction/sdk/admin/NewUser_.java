package core.traction.sdk.admin;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.NewUser;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.UserField;
import core.traction.journal.record.processor.NewUserRecordProcessor;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.UserContext;
import core.traction.sdk.util.InvitationUtil;
import core.traction.sdk.util.PasswordUtil;

import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.admin.UserCreationLogger;
import tsi.auth.AuthProvider;
import tsi.sdk.Context_;
import tsi.sdk.Server_;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.props.GroupsProperty;

/**
 * Server_ implementation of {@link NewUser}.
 */
public final class NewUser_
    extends
    AbstractSingleRecordAdminOperation<User, NewUserRecord, NewUserRecordProcessor.Result, UserCreationException>
    implements NewUser {
  /**
   * Matches a name ending in a hyphen and a positive number without leading zeros, e.g. "jdoe-3"
   * gives group 1 "jdoe" and group 3 "3"; "jdoe-0" and "jdoe-03" do not match.
   */
  private static final Pattern USER_NAME_PATTERN = Pattern.compile("(^.+)(-([1-9][0-9]*))$");
  
  private final String userName;
  private final String password;
  private final boolean active;
  private final boolean forcePasswordChange;
  
  /**
   * Can be <code>null</code>.
   */
  private final String addToGroupId;
  
  /**
   * Can be <code>null</code>.
   */
  private final GetProperty profile;
  
  private final Principal customPrincipal;
  
  private final NewUserCreationMethod method;
  
  /**
   * Validates a given principal instance (which can be <code>null</code>).
   * 
   * @throws IllegalArgumentException
   *           If the non-<code>null</code> <code>customPrincipal</code> is not valid.
   */
  private static final void validateCustomPrincipal(Principal customPrincipal) {
    // A null principal is allowed and passes; only a non-null principal that reports itself
    // invalid is rejected.
    if (customPrincipal != null && !customPrincipal.isValid()) {
      throw new IllegalArgumentException(i18n.core("newuser_for_external_principal_error_message_invalid_security_principal",
          new String[]{customPrincipal.getDisplayName(), customPrincipal.getEncoding()}));
    }
  }
  
  /**
   * Utility method for locating a suitable security principal by looking up its email addresses via an
   * {@link AuthProvider.UserDirectory} (i.e., via an attached external user directory, if present).
   * 
   * @param emailAddresses
   *          may contain any number of email addresses.
   * @return the first suitable security principal found for any of the <code>emailAddresses</code>,
   *         <code>null</code> otherwise.
   */
  @VisibleForTesting
  public static final Principal getExternalPrincipalByEmailAddress(Set<String> emailAddresses) {
    /*
     * Try principals by email addresses.
     */
    for (String emailAddress : emailAddresses) {
      /*
       * Note that we take care to use a trimmed string.
       */
      emailAddress = StringUtils.trimToNull(emailAddress);
      // Blank or whitespace-only entries are skipped rather than sent to the directory.
      if (emailAddress == null) {
        continue;
      }
      
      /*
       * Now we actually query the external user directory.
       */
      Principal principal = AuthProvider.getCurrentUserDirectory()
          .findExternalPrincipalByEmailAddress(emailAddress);
      
      /*
       * Continue on if no principal was found for this email address.
       */
      if (principal == null) {
        continue;
      }
      
      /*
       * Groups aren't valid to bring in via email address.
       */
      if (principal.isGroup()) {
        // Group principals are skipped, so a group email address never yields a principal for a
        // new account.
        Debug.logWarning("Not using group principal " + principal + " that is associated with email addres "
            + emailAddress + ".");
        
        continue;
      }
      
      /*
       * If the principal is associated with an existing user account, then it cannot be used for a new one.
       */
      User user = HasBasicProperties.invalidToNull(principal.getTractionUser());
      // Invalid users count as absent, so a principal whose account is invalid can still be
      // reused.
      if (user == null) {
        return principal;
      }
      
      // Both branches skip the principal; only the warning text differs. The loop then tries the
      // next address.
      if (user.isBuiltInAccount()) {
        Debug.logWarning("Not using principal " + principal
            + " that is associated with the built-in user account " + user + ".");
      } else {
        Debug.logWarning("Not using principal " + principal
            + " that is associated with the existing named user account " + user + ".");
      }
    }
    // Also returned for an empty set or when every address was rejected.
    return null;
  }
  
  /**
   * Utility method for coming up with a default user name for a new account, based on a given possible security
   * principal instance or (if that is not available or not successful) based on a set of email addresses.
   * 
   * @param principal
   *          May be <code>null</code>.
   * @param emailAddresses
   *          May contain zero or more email addresses, any of which, in the absence of a principal, may be used
   *          to come up with a default user name for a new user account.
   * @return a default user account name, or <code>null</code> if none can be determined.
   */
  public static final String getDefaultUserName(Principal principal, Set<String> emailAddresses) {
    /*
     * Use the preferred principal if possible.
     */
    if (principal != null) {
      // The principal's own account name wins even if that name is already taken by an existing
      // user; it is not checked here.
      String userNameForPrincipal = principal.getDefaultAccountName();
      if (!StringUtils.isBlank(userNameForPrincipal)) {
        Debug.logInfo("Using default user account name " + userNameForPrincipal
            + " for external principal " + principal);
        
        return userNameForPrincipal;
      }
      Debug.logWarning("The principal " + principal + " had no associated default account name.");
    }
    
    /*
     * Get all known email addresses.
     */
    final Set<String> allEmailAddresses;
    // Email addresses from the principal are added only for a Principal_ instance; other
    // implementations give none.
    if (principal == null) {
      allEmailAddresses = emailAddresses;
    } else {
      final Set<String> emailAddressesFromPrincipal;
      if (principal instanceof Principal_) {
        Principal_ principalImpl = (Principal_) principal;
        emailAddressesFromPrincipal = principalImpl.getEmailAddressesImpl();
      } else {
        emailAddressesFromPrincipal = ImmutableSet.of();
      }
      
      if (CollectionsUtil.isNullOrEmpty(emailAddressesFromPrincipal)) {
        allEmailAddresses = emailAddresses;
      } else {
        // A live union view; iteration order follows the caller's set first, then the principal's
        // extra addresses.
        allEmailAddresses = Sets.union(emailAddresses, emailAddressesFromPrincipal);
      }
    }
    
    /*
     * Try email addresses, either in terms of anything that locally precedes '@' (if so present) or
     * the whole email address.
     */
    for (String emailAddress : allEmailAddresses) {
      /*
       * Note that we take care to use a trimmed string.
       */
      emailAddress = StringUtils.trimToNull(emailAddress);
      if (emailAddress == null) {
        continue;
      }
      
      final String userName;
      final int atIndex = emailAddress.indexOf("@");
      // No '@', or '@' as the last character, means the whole trimmed string is tried, e.g.
      // "jdoe@" stays "jdoe@".
      if (atIndex < 0 || !(emailAddress.length() > atIndex + 1)) {
        /*
         * This is certainly not the best case, but we can actually try using the whole "email address" (or
         * whatever the string is).
         */
        userName = emailAddress;
      } else {
        /*
         * Let's try using the local part to the left of '@'.
         */
        userName = StringUtil.getTrimmedSubstring(emailAddress, 0, atIndex);
        // An address such as "@example.org" has an empty local part and is skipped rather than
        // used whole.
        if (userName.isEmpty()) {
          continue;
        }
      }
      
      /*
       * If we find an available user name, then we're done.
       */
      User_ user = HasBasicProperties.invalidToNull(Engine.atoms.getUser(userName));
      // A name is chosen only when no valid user already holds it; otherwise the next address is
      // tried.
      if (user == null) {
        Debug.logInfo("Using default user account name '" + userName + "' from email address "
            + emailAddress + ".");
        
        return userName;
      }
    }
    
    /*
     * No default user name can be found.
     */
    return null;
  }
  
  /**
   * Creates an administrator's operation without submitting it; the user name may still be null
   * when nothing could be derived.
   */
  public static final NewUser_ createForAdministrator(
      Context_ ctx, String userName,
      String password, boolean active, boolean forcePasswordChange,
      Principal customPrincipal,
      String addToGroupId, GetProperty profile) {
    /*
     * If no custom principal has been specified, then we try looking up the user via an external user
     * directory by searching for its email address, if that is possible.
     */
    if (customPrincipal == null) {
      // The profile email addresses are read again below; a principal found here also feeds the
      // default user name.
      customPrincipal = getExternalPrincipalByEmailAddress(SimpleProperties.loadSet(profile, "emails"));
    }
    
    /*
     * If no user name has been specified, then we try to use a "default user name" for the account based on
     * the selected principal data and/or hints provided by the considered set of email addresses.
     */
    if (StringUtils.isBlank(userName)) {
      userName = getDefaultUserName(customPrincipal, SimpleProperties.loadSet(profile, "emails"));
      if (userName == null) {
        Debug.logWarning("No default user name could be determined.");
      }
    }
    
    // The method is always ADMIN_GENERAL, even when a principal was found by email address.
    return new NewUser_(ctx, userName, password, active, forcePasswordChange, customPrincipal,
        addToGroupId, profile, NewUserCreationMethod.ADMIN_GENERAL);
  }
  
  /**
   * Creates a user account for an external principal as an administrator.
   * 
   * @param ctx
   *          Represents the current context.
   * @param principal
   *          Represents the principal instance associated with the new user that must be backed by a user entity
   *          defined outside the system.
   * @param profile
   *          Optional user profile information.
   * @return the user instance.
   * @throws AuthenticationException
   *           If there is some kind of authentication failure.
   * @throws UserCreationException
   *           If the user creation fails for some other reason.
   */
  public static final User_ createExternalPrincipalAccountAsAdministrator(
      Context_ ctx,
      Principal principal,
      GetProperty profile)
      throws AuthenticationException, UserCreationException {
    // A null principal is an argument error, while invalid, group or native principals are
    // creation failures.
    if (principal == null) {
      throw new IllegalArgumentException(
          i18n.core("newuser_for_external_principal_error_message_no_security_principal"));
    }
    if (!principal.isValid()) {
      throw new UserCreationException("The principal " + principal + " is not valid.");
    }
    if (principal.isGroup()) {
      throw new UserCreationException("The principal " + principal + " is a group, not a user.");
    }
    if (!principal.getType().isExternal()) {
      throw new UserCreationException("The principal " + principal
          + " does not seem to correspond to an exernally defined user account.");
    }
    
    String userName = getDefaultUserName(principal, SimpleProperties.loadSet(profile, "emails"));
    if (userName == null) {
      throw new UserCreationException(
          "No default user name could be determined for the principal " + principal + ".");
    }
    
    /*
     * This account is forced into immediate activation.
     */
    NewUser_ newUser = new NewUser_(ctx, userName, ctx.getServer().createPasswordForNewUser(64), true, false,
        principal, getSelfRegistrationGroupId(), profile,
        NewUserCreationMethod.ADMIN_EXTERNAL_PRINCIPAL);
    
    // Runs the context security check for ADMIN_EXTERNAL_PRINCIPAL through submit.
    User_ user = (User_) newUser.submit();
    
    return user;
  }
  
  /**
   * Creates a user account for an external principal on its first login.
   * 
   * @param userName
   *          may be <code>null</code>, in which case a default value may be determined based on the
   *          <code>principal</code> and/or email addresses.
   * @param password
   *          may be <code>null</code>, in which case a random password is generated.
   * @param principal
   *          Represents the principal instance associated with the new user that must be backed by a user entity
   *          defined outside the system.
   * @param profile
   *          Optional user profile information.
   * @return the user instance.
   * @throws UserCreationException
   *           If the user creation fails.
   */
  public static final User_ createForExternalPrincipalFirstLogin(
      String userName,
      String password,
      Principal principal,
      GetProperty profile)
      throws UserCreationException {
    if (principal == null) {
      throw new IllegalArgumentException(
          i18n.core("newuser_for_external_principal_error_message_no_security_principal"));
    }
    if (!principal.isValid()) {
      throw new UserCreationException("The principal " + principal + " is not valid.");
    }
    if (principal.isGroup()) {
      throw new UserCreationException("The principal " + principal + " is a group, not a user.");
    }
    if (!principal.getType().isExternal()) {
      throw new UserCreationException("The principal " + principal
          + " does not seem to correspond to an exernally defined user account.");
    }
    
    // Unlike the administrator path, a missing default name is a failure here rather than a null
    // name.
    if (StringUtils.isBlank(userName)) {
      userName = getDefaultUserName(principal, SimpleProperties.loadSet(profile, "emails"));
      if (userName == null) {
        throw new UserCreationException(
            "No default user name could be determined for the principal " + principal + ".");
      }
    }
    
    /*
     * Generate a random password if none has been given.
     */
    if (password == null) {
      password = Server_.getInstance().createPasswordForNewUser(64);
    }
    
    /*
     * This account is forced into immediate activation.
     */
    NewUser_ newUser =
        new NewUser_(userName, password, true, false,
            principal, getSelfRegistrationGroupId(), profile,
            NewUserCreationMethod.FIRST_LOGIN_FOR_EXTERNAL_PRINCIPAL);
    
    // No context exists at first login, so the security checks against a context are bypassed.
    User_ user = (User_) newUser.submitForAutomaticUserCreationOnFirstLogin();
    
    return user;
  }
  
  /**
   * Creates a user account by self-registration.
   * 
   * @param ctx
   *          the current context
   */
  public static final User_ createForSelfRegistration(Context_ ctx,
      String userName, String newUserPassword, Principal customPrincipal, GetProperty profile)
      throws AuthenticationException, UserCreationException {
    // The caller's principal is used as given; no email-address lookup is done for
    // self-registration.
    NewUser_ newUser = new NewUser_(ctx, userName, newUserPassword, true, false, customPrincipal,
        getSelfRegistrationGroupId(), profile,
        NewUserCreationMethod.SELF_REGISTRATION);
    return (User_) newUser.submit();
  }
  
  /**
   * Creates a user account for an invitation.
   */
  public static final User_ createForInvitation(Context_ ctx,
      String userName, GetProperty profile)
      throws AuthenticationException, UserCreationException {
    // The principal may be null; it decides between general and external-principal invitation.
    Principal principal = getExternalPrincipalByEmailAddress(SimpleProperties.loadSet(profile, "emails"));
    if (StringUtils.isBlank(userName)) {
      userName = getDefaultUserName(principal, SimpleProperties.loadSet(profile, "emails"));
      if (userName == null) {
        // The message names the principal only when one was found.
        if (principal == null) {
          throw new UserCreationException("No default user name could be determined for this new user.");
        }
        
        throw new UserCreationException("No default user name could be determined for the principal "
            + principal.getName() + ".");
      }
    }
    
    NewUser_ newUser = new NewUser_(ctx, userName, ctx.getServer().createPasswordForNewUser(64), true, false, principal,
        getSelfRegistrationGroupId(), profile, getInvitationMethod(principal));
    return (User_) newUser.submit();
  }
  
  /**
   * A user name is failing in some kind of duplicated user name context. Let's try something different.
   * 
   * @param alreadyTriedUserName
   *          previously failed user name (must not be <code>null</code>).
   * @param preferredEmail
   *          An optional email address associated with the new user (possibly <code>null</code>).
   * @return a different candidate user name.
   */
  public static final String getDifferentUserName(String alreadyTriedUserName,
      String preferredEmail) {
    // Throws on a null name, since the matcher needs a string; preferredEmail is not used.
    Matcher matcher = USER_NAME_PATTERN.matcher(alreadyTriedUserName);
    if (matcher.matches()) {
      // should be safe
      int currentSuffixNumber = NativeTypeConversion.stringToInt(matcher.group(3), 2);
      
      // we'll just increment and then try that
      currentSuffixNumber++;
      
      // E.g. "jdoe-2" becomes "jdoe-3"; a name without a numeric suffix becomes "jdoe-2" below, so
      // repeated calls walk 2, 3, 4.
      return matcher.group(1) + "-" + currentSuffixNumber;
    }
    
    return alreadyTriedUserName + "-2";
  }
  
  private static final NewUserCreationMethod getInvitationMethod(Principal customPrincipal) {
    // Any non-native type counts as external here, a looser test than the isExternal checks above.
    if (customPrincipal != null && !customPrincipal.getType().isNative()) {
      return NewUserCreationMethod.INVITATION_FOR_EXTERNAL_PRINCIPAL;
    }
    
    return NewUserCreationMethod.INVITATION_GENERAL;
  }
  
  /**
   * Obtains the "selfreg_group" server-wide setting: the id of a group to which new users are added, if any.
   */
  private static final String getSelfRegistrationGroupId() {
    return SimpleProperties.loadString(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
        "selfreg_group");
  }
  
  /**
   * Creates a new user operation without a context.
   * 
   * @param activeLogin
   *          whether the new user account should be active.
   * @param forcePasswordChange
   *          <code>true</code> if this user must change their password on login.
   * @param addToGroupId
   *          If not <code>null</code>, it should be the internal id of a group to which to add the new user.
   */
  private NewUser_(String userName, String password, boolean activeLogin, boolean forcePasswordChange,
      Principal customPrincipal, String addToGroupId, GetProperty profile, NewUserCreationMethod method) {
    // A null context means no security checks, no creation event and a placeholder creator.
    super(null);
    
    validateCustomPrincipal(customPrincipal);
    
    this.userName = userName;
    this.password = password;
    this.active = activeLogin;
    this.forcePasswordChange = forcePasswordChange;
    this.customPrincipal = customPrincipal;
    this.addToGroupId = addToGroupId;
    this.profile = profile;
    this.method = method;
    Debug.usersetup.println("NewUser_ via ", method, ": ", userName, " - profile: ", this.profile);
  }
  
  /**
   * Creates a new user operation in the given context.
   * 
   * @param ctx
   *          represents the current admin context.
   * @param activeLogin
   *          whether the new user account should be active.
   * @param forcePasswordChange
   *          <code>true</code> if this user must change their password on login.
   * @param addToGroupId
   *          If not <code>null</code>, it should be the internal id of a group to which to add the new user.
   */
  private NewUser_(Context_ ctx, String userName, String password, boolean activeLogin,
      boolean forcePasswordChange, Principal customPrincipal, String addToGroupId, GetProperty profile,
      NewUserCreationMethod method) {
    super(ctx);
    
    validateCustomPrincipal(customPrincipal);
    
    this.userName = userName;
    this.password = password;
    this.active = activeLogin;
    this.forcePasswordChange = forcePasswordChange;
    this.customPrincipal = customPrincipal;
    this.addToGroupId = addToGroupId;
    this.profile = profile;
    this.method = method;
  }
  
  @Override
  public final User submit() throws AuthenticationException, UserCreationException {
    submit_();
    
    // The result is recorded before a deferred creation error is thrown, so the user exists even
    // when submit throws.
    setSubmitResult(result.user, true);
    
    if (result.creationException() != null) {
      throw result.creationException();
    }
    return result.user;
  }
  
  @Override
  protected final UserCreationException newException(String msg, int flags) {
    return new UserCreationException(msg, flags);
  }
  
  @Override
  protected final void cleanup() {
    /* do nothing */
  }
  
  @Override
  protected final void fireEvents() {
    // Without a context no creation notification is sent, as on first login.
    if (ctx != null) {
      ctx.getNotifier().createUser().notify(ctx, result.user);
    }
  }
  
  @SuppressWarnings("unused")
  private final String getEmailAddress() {
    if (profile == null) {
      return null;
    }
    return SimpleProperties.loadString(profile, "emails");
  }
  
  @Override
  protected final void preProcess() {
    /* do nothing */
  }
  
  @Override
  protected final void check(boolean requireSecurity) throws AuthenticationException, UserCreationException,
      LicenseException, MessageException {
    
    if (requireSecurity && ctx != null) {
      // Security is checked per creation method; conditions below apply even without a context.
      ctx.security().checkCreateNewUserX(this.method);
    }
    
    ServerAdmin.conditions.checkCreateNewUserX(this.method,
        this.active,
        ctx != null && ctx.security().checkAccessAddressBookQ());
  }
  
  @Override
  protected final void postProcess() {
    if (addToGroupId != null) {
      try {
        // A failure here does not undo the creation; it is kept as a result exception, which
        // submit then throws.
        GroupsProperty.addUserToGroup(getCreatingUserContext(), addToGroupId, result.user);
      } catch (Exception e) {
        Debug.logError(e,
            "There was an unexpected error while attempting to add the new user account to a group.");
        result.addException(e);
      }
    }
    // Runs whether or not the group step failed.
    logUserCreation();
  }
  
  @Override
  protected final Stats.Counter getStatsCounter() {
    return Stats.userCreate;
  }
  
  @Override
  protected final Meter getMeter() {
    return Meter.sdkAdminRecordCreateUser;
  }
  
  @Override
  protected final NewUserRecord getInitAdminRecord() {
    return new NewUserRecord();
  }
  
  @Override
  protected final void setupRecord(NewUserRecord rec) throws UserCreationException {
    
    /*
     * Build the new user.
     */
    rec.newUser = new UserField();
    rec.newUser.name = userName;
    
    rec.active = active;
    
    /*
     * Convert the new password into a password field.
     */
    rec.password = PasswordUtil.getPasswordField(password);
    
    rec.forcePasswordChange = forcePasswordChange;
    
    /*
     * Store any user profile information specified for the new user.
     */
    rec.settings = new HashMap<>();
    
    if (customPrincipal != null) {
      // Only the principal's encoding is stored in the record.
      rec.principalEncoding = customPrincipal.getEncoding();
    }
    
    if (profile != null) {
      for (String key : profile.getPropertyNames()) {
        rec.settings.put(key, profile.getProperty(key));
      }
    }
    
    // Invitation properties are added only when there is no principal, and after the profile, so
    // they can overwrite profile keys.
    if (customPrincipal == null && method.isInvitation()) {
      // set up the invitation properties
      InvitationUtil.setInvitationUserProperties(new MapPropertyStore("New User Props", rec.settings), ctx);
    }
    
    /*
     * Set up the creating user field.
     */
    rec.user = getCreatingUserField();
  }
  
  /**
   * Returns a UserField reference for the creating user.
   * 
   * @return the field for the administrator in context, or a placeholder field for self creation or
   *         missing context.
   */
  private final UserField getCreatingUserField() {
    // Self-created accounts and those without a context get a placeholder creator instead of a
    // real user.
    if (!method.asSelf() && ctx != null) {
      return UserField.fromUser(ctx.getUser());
    }
    return new UserField(-123,
        null, null);
  }
  
  private final UserContext getCreatingUserContext() {
    if (!method.asSelf() && ctx != null) {
      return ctx.getUserContext();
    }
    // Group membership for self or context-less creation is added as the super user.
    return OtherUserContext.forUser(Engine.atoms.getSuperUser());
  }
  
  @Override
  protected final NewUserRecordProcessor.Result processRecord(NewUserRecord rec) {
    return Engine.processors.processNewUserRecord(rec, ctx == null ? null : ctx.jreq());
  }
  
  @Override
  protected final UserCreationException fatalException(Exception e) {
    return UserCreationException.fromException(e);
  }
  
  /**
   * Log the user's creation.
   */
  private final void logUserCreation() {
    UserCreationLogger.println(result.user.getUserDataInterpreter());
  }
  
  /**
   * Submits without security checks against the current Context.
   */
  private final User submitForAutomaticUserCreationOnFirstLogin()
      throws UserCreationException {
    submitWithNoSecurity_();
    
    // Group-add failures surface here too, after the user has already been created.
    if (result.creationException() != null) {
      throw result.creationException();
    }
    
    return result.user;
  }
  
}
