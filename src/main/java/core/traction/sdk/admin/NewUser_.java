/*
 * Builds and submits the journal record that creates one new user account, with one static entry
 * point each for administrators, external principals created by an administrator, an external
 * principal's first login, self-registration and invitations. Each entry point settles the user
 * name (given, or taken from the principal's default account name or an email local part) and an
 * optional external principal, then builds an instance tagged with a NewUserCreationMethod. The
 * inherited submit_ or submitWithNoSecurity_ drives the hooks overridden here. check runs security
 * and server conditions, setupRecord fills a NewUserRecord, processRecord hands it to the engine,
 * postProcess adds the group and logs the creation, and fireEvents dispatches the create event.
 * The first-login path has no context, so it skips the per-user security check, the event and the
 * acting user.
 */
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
import core.traction.sdk.event.UserEventDispatcher;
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

public final class NewUser_ extends AbstractSingleRecordAdminOperation<User, NewUserRecord, NewUserRecordProcessor.Result, UserCreationException> implements NewUser {

	/**
	 * Matches a name ending in a dash and a positive number without leading zero. The greedy first
	 * group keeps earlier dashes: "a-2-5" gives "a-2" and "5", while "jdoe-0" and "jdoe-07" do not
	 * match at all.
	 */
	private static final Pattern USER_NAME_PATTERN = Pattern.compile("(^.+)(-([1-9][0-9]*))$");

	private final String userName;
	private final String password;
	private final boolean active;
	private final boolean forcePasswordChange;
	/**
	 * Group the new account joins in postProcess; null means no group is added.
	 */
	private final String addToGroupId;
	/**
	 * May be null. Otherwise every property is copied into the record's settings, and "emails"
	 * drives principal lookup and default names.
	 */
	private final GetProperty profile;
	private final Principal customPrincipal;
	/**
	 * Selects the security and server conditions in check, whether invitation properties are
	 * written, and whether the context's user is recorded as the creator.
	 */
	private final NewUserCreationMethod method;

	//-------------------------------------------------------------------------

	private static final void validateCustomPrincipal(final Principal customPrincipal) {
		// A null principal passes; only a non-null invalid one is rejected, with a localized
		// IllegalArgumentException.
		if(customPrincipal != null && !customPrincipal.isValid()) { throw new IllegalArgumentException(i18n.core("newuser_for_external_principal_error_message_invalid_security_principal", customPrincipal.getDisplayName(), customPrincipal.getEncoding())); }
	}

	/**
	 * Tries each email in the set's iteration order, skipping blanks, emails without a principal,
	 * group principals, and principals already tied to a valid built-in or named account. It
	 * returns the first remaining principal, or null when none qualifies.
	 */
	@VisibleForTesting
	public static final Principal getExternalPrincipalByEmailAddress(final Set<String> emailAddresses) {
		for(String emailAddress : emailAddresses) {
			emailAddress = StringUtils.trimToNull(emailAddress);
			if(emailAddress == null) { continue; }
			final Principal principal = AuthProvider.getCurrentUserDirectory().findExternalPrincipalByEmailAddress(emailAddress);
			if(principal == null) { continue; }
			if(principal.isGroup()) {
				Debug.logWarning("Not using group principal " + principal + " that is associated with email addres " + emailAddress + ".");
				continue;
			}
			// A linked user that invalidToNull maps to null counts as no account, so that
			// principal is returned.
			final User user = HasBasicProperties.invalidToNull(principal.getTractionUser());
			if(user == null) { return principal; }
			if(user.isBuiltInAccount()) {
				Debug.logWarning("Not using principal " + principal + " that is associated with the built-in user account " + user + ".");
			} else {
				Debug.logWarning("Not using principal " + principal + " that is associated with the existing named user account " + user + ".");
			}
		}
		return null;
	}

	/**
	 * A non-blank default account name on the principal wins outright. Otherwise the given emails,
	 * joined with the principal's own when it is a Principal_, are scanned for the first candidate
	 * that names no valid existing user. Taken names are skipped rather than given a suffix; null
	 * means every candidate was blank or taken.
	 */
	public static final String getDefaultUserName(final Principal customPrincipal, final Set<String> emailAddresses) {
		if(customPrincipal != null) {
			final String userNameForPrincipal = customPrincipal.getDefaultAccountName();
			if(!StringUtils.isBlank(userNameForPrincipal)) {
				Debug.logInfo("Using default user account name " + userNameForPrincipal + " for external principal " + customPrincipal);
				return userNameForPrincipal;
			}
			Debug.logWarning("The principal " + customPrincipal + " had no associated default account name.");
		}
		final Set<String> allEmailAddresses;
		if(customPrincipal == null) {
			allEmailAddresses = emailAddresses;
		} else {
			final Set<String> emailAddressesFromPrincipal;
			if(customPrincipal instanceof Principal_) {
				emailAddressesFromPrincipal = ((Principal_)customPrincipal).getEmailAddressesImpl();
			} else {
				emailAddressesFromPrincipal = ImmutableSet.of();
			}
			if(CollectionsUtil.isNullOrEmpty(emailAddressesFromPrincipal)) {
				allEmailAddresses = emailAddresses;
			} else {
				// Guava's union is a view that iterates the given emails first, then the
				// principal's addresses not already present.
				allEmailAddresses = Sets.union(emailAddresses, emailAddressesFromPrincipal);
			}
		}
		for(String emailAddress : allEmailAddresses) {
			emailAddress = StringUtils.trimToNull(emailAddress);
			if(emailAddress == null) { continue; }
			final String userName;
			final int atIndex = emailAddress.indexOf("@");
			if(atIndex >= 0 && emailAddress.length() > atIndex + 1) {
				userName = StringUtil.getTrimmedSubstring(emailAddress, 0, atIndex);
				if(userName.isEmpty()) { continue; }
			} else {
				userName = emailAddress;
			}
			if(HasBasicProperties.invalidToNull(Engine.atoms.getUser(userName)) == null) {
				Debug.logInfo("Using default user account name '" + userName + "' from email address " + emailAddress + ".");
				return userName;
			}
		}
		return null;
	}

	//-------------------------------------------------------------------------

	public static final NewUser_ createForAdministrator(final Context_ ctx, final String userName, final String password, final boolean active, final boolean forcePasswordChange, Principal customPrincipal, final String addToGroupId, final GetProperty profile) {
		// Administrator path, which never fails for lack of a name: a null name is logged and
		// passed on unchanged. A principal is looked up by email only when none was given, and the
		// caller's group is used instead of the self-registration group.
		if(customPrincipal == null) {
			customPrincipal = getExternalPrincipalByEmailAddress(SimpleProperties.loadSet(profile, "emails"));
		}
		final String userNameToUse;
		if(StringUtils.isBlank(userName)) {
			userNameToUse = getDefaultUserName(customPrincipal, SimpleProperties.loadSet(profile, "emails"));
			if(userNameToUse == null) {
				Debug.logWarning("No default user name could be determined.");
			}
		} else {
			userNameToUse = userName;
		}
		return new NewUser_(ctx, userNameToUse, password, active, forcePasswordChange, customPrincipal, addToGroupId, profile, NewUserCreationMethod.ADMIN_GENERAL);
	}

	public static final User_ createExternalPrincipalAccountAsAdministrator(final Context_ ctx, final Principal customPrincipal, final GetProperty profile) throws AuthenticationException, UserCreationException {
		if(customPrincipal == null) { throw new IllegalArgumentException(i18n.core("newuser_for_external_principal_error_message_no_security_principal")); }
		// A null principal is an argument error, while an invalid, group or non-external principal
		// becomes a UserCreationException.
		if(!customPrincipal.isValid()) { throw new UserCreationException("The principal " + customPrincipal + " is not valid."); }
		if(customPrincipal.isGroup()) { throw new UserCreationException("The principal " + customPrincipal + " is a group, not a user."); }
		if(!customPrincipal.getType().isExternal()) { throw new UserCreationException("The principal " + customPrincipal + " does not seem to correspond to an exernally defined user account."); }
		// The name is always derived here, and failing to find one is an error; the account gets a
		// generated password, is active and has no forced password change.
		final String userName = getDefaultUserName(customPrincipal, SimpleProperties.loadSet(profile, "emails"));
		if(userName == null) { throw new UserCreationException("No default user name could be determined for the principal " + customPrincipal + "."); }
		final NewUser_ newUser = new NewUser_(ctx, userName, ctx.getServer().createPasswordForNewUser(64), true, false, customPrincipal, getSelfRegistrationGroupId(), profile, NewUserCreationMethod.ADMIN_EXTERNAL_PRINCIPAL);
		return (User_)newUser.submit();
	}

	//-------------------------------------------------------------------------

	public static final User_ createForExternalPrincipalFirstLogin(final String userName, final String password, final Principal customPrincipal, final GetProperty profile) throws UserCreationException {
		// First-login path: same principal checks as the administrator variant, but it accepts an
		// explicit name and password. It uses the context-less constructor and submits with no
		// security check.
		if(customPrincipal == null) { throw new IllegalArgumentException(i18n.core("newuser_for_external_principal_error_message_no_security_principal")); }
		if(!customPrincipal.isValid()) { throw new UserCreationException("The principal " + customPrincipal + " is not valid."); }
		if(customPrincipal.isGroup()) { throw new UserCreationException("The principal " + customPrincipal + " is a group, not a user."); }
		if(!customPrincipal.getType().isExternal()) { throw new UserCreationException("The principal " + customPrincipal + " does not seem to correspond to an exernally defined user account."); }
		final String userNameToUse;
		if(StringUtils.isBlank(userName)) {
			userNameToUse = getDefaultUserName(customPrincipal, SimpleProperties.loadSet(profile, "emails"));
			if(userNameToUse == null) { throw new UserCreationException("No default user name could be determined for the principal " + customPrincipal + "."); }
		} else {
			userNameToUse = userName;
		}
		final String passwordToUse;
		// Only null triggers a generated password; an empty string is kept as given.
		if(password == null) {
			passwordToUse = Server_.getInstance().createPasswordForNewUser(64);
		} else {
			passwordToUse = password;
		}
		final NewUser_ newUser = new NewUser_(userNameToUse, passwordToUse, true, false, customPrincipal, getSelfRegistrationGroupId(), profile, NewUserCreationMethod.FIRST_LOGIN_FOR_EXTERNAL_PRINCIPAL);
		return (User_)newUser.submitForAutomaticUserCreationOnFirstLogin();
	}

	/**
	 * Passes the name as given, even blank, and does no email-based principal lookup.
	 */
	public static final User_ createForSelfRegistration(final Context_ ctx, final String userName, final String password, final Principal customPrincipal, final GetProperty profile) throws AuthenticationException, UserCreationException {
		final NewUser_ newUser = new NewUser_(ctx, userName, password, true, false, customPrincipal, getSelfRegistrationGroupId(), profile, NewUserCreationMethod.SELF_REGISTRATION);
		return (User_)newUser.submit();
	}

	public static final User_ createForInvitation(final Context_ ctx, final String userName, final GetProperty profile) throws AuthenticationException, UserCreationException {
		// The principal always comes from the profile's emails here. Unlike the administrator
		// path, a missing default name is an error.
		final Principal customPrincipal = getExternalPrincipalByEmailAddress(SimpleProperties.loadSet(profile, "emails"));
		final String userNameToUse;
		if(StringUtils.isBlank(userName)) {
			userNameToUse = getDefaultUserName(customPrincipal, SimpleProperties.loadSet(profile, "emails"));
			if(userNameToUse == null) {
				if(customPrincipal == null) {
					throw new UserCreationException("No default user name could be determined for this new user.");
				} else {
					throw new UserCreationException("No default user name could be determined for the principal " + customPrincipal.getName() + ".");
				}
			}
		} else {
			userNameToUse = userName;
		}
		// getInvitationMethod separates invitations of external principals from general ones.
		final NewUser_ newUser = new NewUser_(ctx, userNameToUse, ctx.getServer().createPasswordForNewUser(64), true, false, customPrincipal, getSelfRegistrationGroupId(), profile, getInvitationMethod(customPrincipal));
		return (User_)newUser.submit();
	}

	//-------------------------------------------------------------------------

	public static final String getDifferentUserName(final String alreadyTriedUserName, final String preferredEmail) {
		// Bumps or adds a numeric suffix: "jdoe" gives "jdoe-2", "jdoe-2" gives "jdoe-3" and
		// "jdoe-9" gives "jdoe-10".
		final Matcher matcher = USER_NAME_PATTERN.matcher(alreadyTriedUserName);
		if(matcher.matches()) {
			return matcher.group(1) + "-" + (NativeTypeConversion.stringToInt(matcher.group(3), 2) + 1);
		} else {
			return alreadyTriedUserName + "-2";
		}
	}

	//-------------------------------------------------------------------------

	private static final NewUserCreationMethod getInvitationMethod(final Principal customPrincipal) {
		// Counts as an external-principal invitation only when a principal exists and its type is
		// not native.
		if(customPrincipal != null && !customPrincipal.getType().isNative()) {
			return NewUserCreationMethod.INVITATION_FOR_EXTERNAL_PRINCIPAL;
		} else {
			return NewUserCreationMethod.INVITATION_GENERAL;
		}
	}

	/**
	 * Reads the "selfreg_group" server setting, which every path except createForAdministrator
	 * uses as the group to join.
	 */
	private static final String getSelfRegistrationGroupId() {
		return SimpleProperties.loadString(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "selfreg_group");
	}

	//-------------------------------------------------------------------------

	private NewUser_(final String userName, final String password, final boolean active, final boolean forcePasswordChange, final Principal customPrincipal, final String addToGroupId, final GetProperty profile, final NewUserCreationMethod method) {
		// Used only by the first-login path: there is no context, and it is the only constructor
		// that writes the usersetup debug line.
		super((Context_)null);
		validateCustomPrincipal(customPrincipal);
		this.userName = userName;
		this.password = password;
		this.active = active;
		this.forcePasswordChange = forcePasswordChange;
		this.customPrincipal = customPrincipal;
		this.addToGroupId = addToGroupId;
		this.profile = profile;
		this.method = method;
		Debug.usersetup.println("NewUser_ via ",method,": ",userName," - profile: ",profile);
	}

	/**
	 * Same field setup as the context-less constructor, but bound to the caller's context.
	 */
	private NewUser_(final Context_ ctx, final String userName, final String password, final boolean active, final boolean forcePasswordChange, final Principal customPrincipal, final String addToGroupId, final GetProperty profile, final NewUserCreationMethod method) {
		super(ctx);
		validateCustomPrincipal(customPrincipal);
		this.userName = userName;
		this.password = password;
		this.active = active;
		this.forcePasswordChange = forcePasswordChange;
		this.customPrincipal = customPrincipal;
		this.addToGroupId = addToGroupId;
		this.profile = profile;
		this.method = method;
	}

	/**
	 * Stores the result through setSubmitResult before checking it. If the result carries a
	 * creation exception, the caller gets that exception even though the result was already saved.
	 */
	@Override
	public final User submit() throws AuthenticationException, UserCreationException {
		submit_(); // call the super class
		setSubmitResult(result.user, true); // save result for new User
		if (result.creationException() != null) {
			throw result.creationException();
		}
		return result.user; // what the API expects
	}

	@Override
	protected final UserCreationException newException(final String msg, final int flags) {
		return new UserCreationException(msg, flags);
	}

	@Override
	protected final void cleanup() {}

	@Override
	protected final void fireEvents() {
		// No context means no event, as on the first-login path.
		if(ctx != null) {
			UserEventDispatcher.CREATE.dispatch(ctx, result.user);
		}
	}

	private final String getEmailAddress() {
		// Without a profile there is no address; otherwise "emails" is read as a single string.
		if(profile == null) { return null; }
		return SimpleProperties.loadString(profile, "emails");
	}

	@Override
	protected final void preProcess() {}

	/**
	 * The per-user security check runs only when security is required and a context exists. The
	 * server-wide conditions always run, and without a context address-book access counts as
	 * false.
	 */
	@Override
	protected final void check(final boolean requireSecurity) throws AuthenticationException, UserCreationException, LicenseException, MessageException {
		if(requireSecurity && ctx != null) {
			ctx.security().checkCreateNewUserX(method);
		}
		ServerAdmin.conditions.checkCreateNewUserX(method, active, ctx != null && ctx.security().checkAccessAddressBookQ());
	}

	/**
	 * A failed group add is logged and stored on the result instead of thrown, so the creation is
	 * still logged; submit may surface it afterwards.
	 */
	@Override
	protected final void postProcess() {
		// add the new user to the associated group
		if(addToGroupId != null) {
			try {
				GroupsProperty.addUserToGroup(getCreatingUserContext(), addToGroupId, result.user);
			} catch(final Exception e) {
				Debug.logError(e, "There was an unexpected error while attempting to add the new user account to a group.");
				result.addException(e);
			}
		}
		// log creation information
		logUserCreation();
	}

	//-------------------------------------------------------------------------

	@Override
	protected final Stats.Counter getStatsCounter() { return Stats.userCreate; }

	@Override
	protected final Meter getMeter() { return Meter.sdkAdminRecordCreateUser; }

	//-------------------------------------------------------------------------

	@Override
	protected final NewUserRecord getInitAdminRecord() {
		return new NewUserRecord();
	}

	/**
	 * The password is stored in its PasswordUtil form. Profile values go into a fresh settings
	 * map, and invitation properties are added there only when there is no principal.
	 */
	@Override
	protected final void setupRecord(final NewUserRecord record) throws UserCreationException {
		record.newUser = new UserField();
		record.newUser.name = userName;
		record.active = active;
		// password and password changes
		record.password = PasswordUtil.getPasswordField(password);
		record.forcePasswordChange = forcePasswordChange;
		// settings
		record.settings = new HashMap<String,String>();
		if(customPrincipal != null) {
			// Only the principal's encoding goes into the record, not the object itself.
			record.principalEncoding = customPrincipal.getEncoding();
		}
		if(profile != null) {
			for(final String key : profile.getPropertyNames()) {
				record.settings.put(key, profile.getProperty(key));
			}
		}
		if(customPrincipal == null && method.isInvitation()) {
			// add invitation information only if there is no custom principal; otherwise, the information is not useful, since the full information is in the principal.
			InvitationUtil.setInvitationUserProperties(new MapPropertyStore("New User Props", record.settings), ctx);
		}
		// user executing
		record.user = getCreatingUserField();
	}

	private final UserField getCreatingUserField() {
		// The context's user is recorded as creator unless the method acts as self or there is no
		// context. In that case a fixed placeholder field stands for the system.
		if(!method.asSelf() && ctx != null) {
			return UserField.fromUser(ctx.getUser());
		} else {
			// no acting user: the account is created by the system
			return new UserField(-123, null, null); // TODO: would be better to have a mock user that explains that this in done by the system for automatic account creation
		}
	}

	private final UserContext getCreatingUserContext() {
		// The same rule picks the context that adds the group: the caller's, or the superuser
		// context from OtherUserContext.forSuper().
		if(!method.asSelf() && ctx != null) {
			return ctx.getUserContext();
		} else {
			return OtherUserContext.forSuper(); // TODO: would be better to have a mock user that explains that this in done by the system for automatic account creation
		}
	}

	@Override
	protected final NewUserRecordProcessor.Result processRecord(final NewUserRecord record) {
		// The journal request comes from the context, or is null without one.
		return Engine.processors.processNewUserRecord(record, ctx == null ? null : ctx.jreq());
	}

	@Override
	protected final UserCreationException fatalException(final Exception e) {
		// Turns any unexpected exception from the pipeline into a UserCreationException.
		return UserCreationException.fromException(e);
	}

	private final void logUserCreation() {
		// Writes the new user's data interpreter to the user-creation log.
		UserCreationLogger.println(result.user.getUserDataInterpreter());
	}

	/**
	 * Like submit, but runs without security checks and skips setSubmitResult; any creation
	 * exception on the result is still thrown.
	 */
	private final User submitForAutomaticUserCreationOnFirstLogin() throws UserCreationException {
		submitWithNoSecurity_();  // call the super class
		if(result.creationException() != null) {
			throw result.creationException();
		}
		return result.user; // what the API expects
	}

}
