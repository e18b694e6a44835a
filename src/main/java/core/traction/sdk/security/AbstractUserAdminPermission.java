package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;

import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.UserContext;
import core.traction.sdk.util.EmailAddressCollection;

import tsi.admin.ServerAdmin;

/**
 * Base for checks on one user account acting on another or on itself; the requesting user's role
 * is classified once at construction and never recomputed.
 */
public abstract class AbstractUserAdminPermission
{
	////////////////////////////////////////////////////////////////////////
	//	Enumerated Types
	////////////////////////////////////////////////////////////////////////

	protected static enum RequestingUserType
	{
		/**
		 * Requesting user is not a User Admin but they are authorized to at least
		 * conduct their self-administrative functions such as changing their password or requesting
		 * a reset of their password link.
		 */
		NORMAL_SELF_ADMIN(true, false),
		/**
		 * Requesting user is a User Admin, but is not the target of the User Admin Permission.
		 */
		USER_ADMIN_OTHER(false, true),
		/**
		 * Requesting user is the same as the target of the User Admin Permission and is a User Admin.
		 */
		SERVER_ADMIN_SELF(true, true),
		/**
		 * Requesting user is not the same as the target and is not a User Admin.
		 */
		NONE(false, false); 
		
		/**
		 * Classifies from two facts: whether the requester is the target, and whether the
		 * requester's security manager reports user admin rights over the target. Both are
		 * evaluated on every call, even when the requester is the target.
		 */
		final static RequestingUserType getAdminUserType(final UserContext requestingUserContext, final UserDataInterpreter targetUserData) {
			boolean userAdmin = requestingUserContext.getSecurityManager().checkUserAdminQ(targetUserData.getUser());
			boolean own = requestingUserContext.getUser().equals(targetUserData.getUser());
			
	
			// Self plus user admin maps to SERVER_ADMIN_SELF; the enum name differs from the admin
			// kind tested here, so go by the check, not the name.
			if (own)
				if (userAdmin)
					return SERVER_ADMIN_SELF;
				else
					return NORMAL_SELF_ADMIN;
			else
				if (userAdmin)
					return USER_ADMIN_OTHER;
				else
					return NONE;
		}
		
		/**
		 * The flags must stay in step with getAdminUserType: self means requester equals target,
		 * userAdmin means the checkUserAdminQ result.
		 */
		private RequestingUserType(final boolean self, final boolean userAdmin) {
			this.self = self;
			this.userAdmin = userAdmin;
		}
		
		private final boolean self;
		private final boolean userAdmin;
		
		public final boolean isSelf() {
			return self;
		}
		
		public final boolean isUserAdmin() {
			return userAdmin;
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	//	Static Utilities
	////////////////////////////////////////////////////////////////////////

	/**
	 * Helper method used to ensure that one time password are enabled.
	 * @return true if and only if the target user can be switched to using a one-time password.
	 */
	public static final boolean checkOneTimePasswordEnabledQ() {
		// Both the Q and X forms read the server-wide password recovery setting; nothing about the
		// target user is consulted despite the doc wording.
		return ServerAdmin.getServerDataInterpreter().getAllowPasswordRecovery();
	}
	
	/**
	 * Checks whether the target user can be switched to using a one-time password.
	 * @throws ForbiddenException unless one time passwords are enabled.
	 */
	public static final void checkOneTimePasswordEnabledX() {
		if (!checkOneTimePasswordEnabledQ())
			throw new ForbiddenException("One-time passwords are not enabled.");
	}
	
	/**
	 * Retrieves the security manager for the given user, reusing the requesting user's own
	 * security manager when the given user is the requesting user.
	 * @param requestingUserContext the requesting user context.
	 * @param user to query.
	 * @return the TractionSecurityManager.
	 */
	private final static TractionSecurityManager getSecurityManager(final UserContext requestingUserContext, final User_ user) {
		// Reuses the requester's own manager when they are the target, avoiding a second context
		// for the same user.
		if (requestingUserContext.getUser().equals(user))
			return requestingUserContext.getSecurityManager();
		else
			return OtherUserContext.forUser(user).getSecurityManager();
	}
	
	////////////////////////////////////////////////////////////////////////
	//	Fields			
	////////////////////////////////////////////////////////////////////////
	
	protected final UserContext requestingUserContext;
	protected final UserDataInterpreter targetUserData;
	protected final RequestingUserType requestingUserType;
	
	/**
	 * Lazily filled by targetUserSecurity(); read it only through that method, since it stays null
	 * until first use.
	 */
	private TractionSecurityManager targetUserSecurity;
	/**
	 * Lazily filled by emailAddresses(); read only through that method.
	 */
	private EmailAddressCollection emailAddresses;	
	
	////////////////////////////////////////////////////////////////////////
	//	Constructor and Initialization			
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Builds a User Admin Permission.
	 * @param initiatingUserContext the requesting user context.
	 * @param targetUserData data of the user account being administered.
	 */
	protected AbstractUserAdminPermission(final UserContext initiatingUserContext, final UserDataInterpreter targetUserData) {
		this.requestingUserContext = initiatingUserContext;
		this.targetUserData = targetUserData;
		// Computed after both fields are set, so isSelf and isUserAdmin are fixed for the life of
		// the object.
		this.requestingUserType = RequestingUserType.getAdminUserType(initiatingUserContext, targetUserData);
	}
	
	////////////////////////////////////////////////////////////////////////
	//	General Checks			
	////////////////////////////////////////////////////////////////////////

	/**
	 * Determines whether the target user is a valid user.
	 * @return true if the target user is valid, and false otherwise.
	 */
	protected final boolean checkValidQ() {
		return this.targetUserData.getUser().isValid();
	}
	
	/**
	 * Asserts that the target user is a valid user.
	 * @throws MessageException if the target user is NOT VALID.
	 */
	protected final void checkValidX() {
		this.targetUserData.getUser().checkValidX();
	}
	
	/**
	 * Determines whether the target user is a named User account.
	 * @return true if the target user is a named user account.
	 */
	protected final boolean checkNamedAccountQ() {
		return this.targetUserData.getUser().isNamedAccount();
	}
	
	/**
	 * Asserts the validity of the target user as being a named account.
	 * @throws MessageException if the target user is NOT a NamedAccount.
	 */
	protected final void checkNamedAccountX() {
		if (!this.targetUserData.getUser().isNamedAccount())
			throw new MessageException("This is not a named user account.");
	}
	
	/**
	 * Determines whether the User Admin Permission is targeted at the requesting user.
	 * @return true if the User Admin Permission is targeting the requesting user.
	 */
	protected final boolean isSelf() {
		return this.requestingUserType.isSelf();
	}
	
	/**
	 * @return true if and only if the requesting context is for a User Admin Permission.
	 */
	protected final boolean isUserAdmin() {
		return this.requestingUserType.isUserAdmin();
	}
	
	/**
	 * Determines whether the User Admin Permission is targeted at the requesting user
	 * or the requesting user is a User Admin.
	 * @return true if the User Admin Permission is targeting the requesting user or the requesting user is a User Admin.
	 */
	protected final boolean checkIsOrCanAdminQ() {
		// True when the request is self-administration or the requester is a user admin of the
		// target.
		if (!isSelf() && !isUserAdmin() ) {
			return false;
		}
		return true;
	}
	
	/**
	 * Asserts whether the User Admin Permission is targeted at the requesting user
	 * or the requesting user is a User Admin.
	 * @throws AuthenticationException if the User Admin Permission is NOT targeting the requesting user and the 
	 * requesting user is NOT a User Admin of the target user
	 */
	protected final void checkIsOrCanAdminX() throws AuthenticationException {
		// Self-administration passes without any admin check; otherwise the requester must be a
		// user admin of the target, and the security manager throws if not.
		if (isSelf())
			return;
		else
			this.requestingUserContext.getSecurityManager().checkUserAdminX(targetUserData.getUser());
	}

	/**
	 * @return true if the User Admin Permission targets a Traction user that has a valid LOGIN permission for the 
	 * current moment of this User Admin Permission creation.
	 */
	protected final boolean checkLoginQ() {
		   // Asks the target's own security manager, not the requester's, so the answer reflects
		   // the target's LOGIN permission.
		   return targetUserSecurity().checkPermissionQ(Permission.LOGIN);
	}

	/**
	 * Asserts the target user has LOGIN privilege.
	 * @throws AuthenticationException if the User Admin Permission targets a Traction user that DOES NOT have a 
	 * valid LOGIN permission for the current moment of this User Admin Permission creation.
	 */
	protected final void checkLoginX() throws AuthenticationException {
		targetUserSecurity().checkPermissionX(Permission.LOGIN);
	}
	
	/**
	 * Determines whether the user account being altered by this User Example Permission is active.
	 * @return true if the user is active
	 */
	protected final boolean checkActiveQ() {
		return this.targetUserData.isActive();
	}
	
	/**
	 * Asserts the target user is an active user.
	 * @throws ForbiddenException if the target user is a NOT an active user.
	 */
	protected final void checkActiveX() {
		if (!this.targetUserData.isActive())
			throw new ForbiddenException("This user account is currently disabled.");
	}
	
	/**
	 * Determines whether authentication is enabled.
	 * @return true if the user can perform authentication.
	 */
	protected final boolean checkAuthenticationEnabledQ() {
		return this.targetUserData.isAuthenticationEnabled();
	}
	
	/**
	 * Asserts the target user can perform authentication.
	 * @throws ForbiddenException if the target user is a NOT a user who can perform authentication.
	 */
	protected final void checkAuthenticationEnabledX() {
		if (!this.targetUserData.isAuthenticationEnabled())
			throw new ForbiddenException("Authentication is currently disabled for this user account.");
	}
	
	/**
	 * Determines whether the target user account is locally managed rather than external.
	 * @return true if the User Admin Permission is for a locally managed user account.
	 */
	protected final boolean checkLocalPasswordQ() {
		// Locally managed means simply not an external account; no other source is checked.
		return !this.targetUserData.getUser().isExternalAccount();
	}

	/**
	 * Asserts whether this is a locally managed user account.
	 * @throws MessageException if the target user account is NOT locally managed.
	 */
	protected final void checkLocalPasswordX() {
		if (!checkLocalPasswordQ())
			throw new MessageException(getNonLocalPasswordManagementErrorMessage());
	}
	
	/**
	 * @return the message used when a feature requires a locally managed account.
	 */
	protected String getNonLocalPasswordManagementErrorMessage() {
		return "This feature is only available for locally managed accounts.";
	}

	/**
	 * @return the message used when password changes are disabled.
	 */
	protected String getPasswordChangeErrorMessageDisabled() {
		return i18n.core("setting_user_password_message_password_change_disabled");
	}

	/**
	 * @return message used when password reset requests are disabled.
	 */
	protected final String getPasswordResetErrorMessageDisabled()
	{
		return i18n.core("password_reset_request_message_disabled");
	}
	
	/**
	 * Determines whether a given email address matches a VERIFIED email address.
	 * @param emailAddress to check verification of.
	 * @return true if and only if the specified email address matches an existing, verified email address registered to the target user.
	 */
	protected final boolean checkVerifiedEmailQ(final String emailAddress) {
		// A null address is treated as not verified rather than passed to the collection.
		if (emailAddress == null)
			return false;
		else {
			boolean hasVerified = this.emailAddresses().hasVerified(emailAddress);
			if (hasVerified)
				return true;
			else 
				return false;
		}
	}
	
	/**
	 * Asserts that an email address matches an existing, verified email address 
	 * registered to the target user.
	 * @param emailAddress to check verification of.
	 * @throws MessageException if the email address is missing, or unverified, or not regsitered.
	 */
	protected final void checkVerifiedEmailAddressX(final String emailAddress) {
		// Only LOCAL_UNVERIFIED and NOT_PRESENT fail; any other state, including EXTERNAL, passes
		// as verified. The unverified case throws ForbiddenException rather than MessageException.
		if (emailAddress == null)
			throw new MessageException("No email address was specified.");
		else
			switch (this.emailAddresses().find(emailAddress)) {
			case LOCAL_UNVERIFIED:
				throw new ForbiddenException("This email address has not yet been verified.");
			case NOT_PRESENT:
				throw new MessageException("Unrecognized email address.");
			// Every remaining state is accepted.
			default:
			}
	}
	
	/**
	 * Determines whether a given email address matches a Unverified email address.
	 * @param emailAddress to query.
	 * @return true if and only if the specified email address matches an existing, Unverified email address in the
	 * User Admin Permission's collection.
	 */
	protected final boolean checkUnverifiedEmailAddressQ(final String emailAddress) {
		// Unlike the verified check, there is no null guard here, so a null address goes straight
		// to the collection.
		if (this.emailAddresses().hasLocalUnverified(emailAddress)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Asserts that an email address is in the state LOCAL_UNVERIFIED.
	 * @param emailAddress to check verification of.
	 * @throws MessageException if the email address is missing, or verified, or not regsitered.
	 */
	protected final void checkUnverifiedEmailAddressX(final String emailAddress) {
		if (emailAddress == null)
			throw new MessageException("No email address was specified.");
		else
			switch (this.emailAddresses().find(emailAddress)) {
			// External addresses count as already verified, so they are rejected along with
			// locally verified ones.
			case EXTERNAL:
				throw new MessageException(emailAddress+" comes from an external directory system and is therefore already automatically considered verified.");
			case LOCAL_VERIFIED:
				throw new MessageException(emailAddress+" has already been verified.");
			case NOT_PRESENT:
				throw new MessageException(emailAddress+" is not associated with this user account.");
			// Only LOCAL_UNVERIFIED reaches here and passes.
			default:
			}
	}
	
	////////////////////////////////////////////////////////////////////////
	//	Target User Utilities		
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Retrieves the security manager of the user account being proposed.
	 * @return the security manager associated with the target User Admin Permission.
	 */
	protected final TractionSecurityManager targetUserSecurity() {
		// Resolved once per instance; later calls return the same manager.
		if (this.targetUserSecurity == null ) {
			this.targetUserSecurity = getSecurityManager(this.requestingUserContext, this.targetUserData.getUser());
		}
		return this.targetUserSecurity;
	}
	
	/**
	 * Returns the email addresses of the target User Admin Permission.
	 * @return the email addresses of the target User Admin Permission.
	 */
	protected final EmailAddressCollection emailAddresses() {
		if (this.emailAddresses == null) {
			this.emailAddresses = this.targetUserData.getEmailAddresses();
		}
		return this.emailAddresses;
	}
	
	////////////////////////////////////////////////////////////////////////
	//	Requesting requestingUserContext Utilities	
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Determines whether password change is enabled for the requestingUserContext not counting all aspects.
	 * @return true if the requesting user may change the target user's password.
	 */
	protected final boolean checkPasswordChangeEnabledForRequestingUserQ() {
		if (isSelf())
			return checkPasswordChangeEnabledForSelfQ();
		else 
			return this.requestingUserContext.getSecurityManager().checkServerAdminQ();
	}
	
	/**
	 * @return true if the requesting user may change the target user's password during the current request.
	 */
	protected final boolean checkPasswordChangeEnabledForRequestingUserDuringCurrentRequestQ() {
		if (isSelf())
			return checkPasswordChangeEnabledForSelfQ();
		else 
			return this.requestingUserContext.getSecurityManager().checkServerAdminQ();
	}
	
	/**
	 * Asserts password change is enabled for requestingUserContext during the current request.
	 * @throws AuthenticationException
	 */
	protected final void checkPasswordChangeEnabledForRequestingUserDuringCurrentRequestX() throws AuthenticationException  {
		if (isSelf())
			checkPasswordChangeEnabledForSelfX();			
		else
			this.requestingUserContext.getSecurityManager().checkServerAdminX();
	}
	
	/**
	 * Asserts password change is enabled for requestingUserContext.
	 * @throws AuthenticationException
	 */
	
	protected final void checkPasswordChangeEnabledForRequestingUserX() throws AuthenticationException  {
		if (isSelf())
			checkPasswordChangeEnabledForSelfX();			
		else
			this.requestingUserContext.getSecurityManager().checkServerAdminX();
	}
	
	/**
	 * Validates whether the requesting user can change their password.  They must either be marked
	 * as able to update their password or they are a Tractions Server Admin.
	 * @return true if password changes are enabled or the user is a Traction Server Admin
	 */
	private final boolean checkPasswordChangeEnabledForSelfQ() {
		// A server admin may always change their own password, even when change is disabled for
		// the account.
		if (!checkPasswordChangeEnabledOrRequiredQ() &&
				!this.requestingUserContext.getSecurityManager().checkServerAdminQ()) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Asserts passwords changes are enabled and active.
	 * @throws ForbiddenException
	 */
	private final void checkPasswordChangeEnabledForSelfX() {
		if (!checkPasswordChangeEnabledOrRequiredQ() &&
				!this.requestingUserContext.getSecurityManager().checkServerAdminQ()) {
			throw new ForbiddenException(getPasswordChangeErrorMessageDisabled());
		}
	}		
	
	/**
	 * Change is blocked only when it is disabled and is not forced: a required change at next
	 * login lifts the block only for interactive requests. For example, disabled + required +
	 * non-interactive gives false.
	 */
	private final boolean checkPasswordChangeEnabledOrRequiredQ() {
		if (	this.targetUserData.passwordChangeDisabled() && (
			!this.targetUserData.passwordChangeRequiredAtNextInteractiveLogin() || !requestingUserContext.isInteractive())) {
			return false;
		} else {
			return true;
		}
	}
	
	
}
