/*
 * Decides what one user (the requesting user) may do to another user's account (the target),
 * covering account state, login rights, local password handling, email verification and password
 * changes. The constructor classifies the pair once into a RequestingUserType, and the self and
 * admin checks read that cached result. Most checks come in pairs: a Q method that returns a
 * boolean and an X method that throws on failure. The target's security manager and email
 * addresses are fetched on first use and reused for the life of the instance. Password-change
 * checks combine the self/admin relation with the target's password flags and whether the current
 * request is interactive.
 */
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

public abstract class AbstractUserAdminPermission
{
	
	/**
	 * Each constant carries two flags, and getAdminUserType picks the one whose flags equal the
	 * two computed facts, so isSelf and isUserAdmin simply return the inputs that chose the
	 * constant. SERVER_ADMIN_SELF is chosen whenever the user-admin check passes for oneself.
	 */
	protected static enum RequestingUserType
	{
		NORMAL_SELF_ADMIN   (true,false),
		USER_ADMIN_OTHER    (false,true),
		SERVER_ADMIN_SELF   (true,true),
		NONE                (false,false);
	
		/**
		 * Both facts are computed before branching. Mapping: self and admin gives
		 * SERVER_ADMIN_SELF, self only gives NORMAL_SELF_ADMIN, admin only gives USER_ADMIN_OTHER,
		 * neither gives NONE.
		 */
		static final RequestingUserType getAdminUserType(final UserContext requestingUserContext, final UserDataInterpreter targetUserData)
		{
			final boolean userAdmin = requestingUserContext.getSecurityManager().checkUserAdminQ(targetUserData.getUser());
			final boolean self = requestingUserContext.getUser().equals(targetUserData.getUser());
		
			if (self)
			{
				if (userAdmin)
					return SERVER_ADMIN_SELF;
				else 
					return NORMAL_SELF_ADMIN;
			}
			else
			{
				if (userAdmin)
					return USER_ADMIN_OTHER;
				else
					return NONE;
			}
		}
		
		private final boolean self;
		private final boolean userAdmin;

		RequestingUserType(final boolean self, final boolean userAdmin) 
		{
			this.self       = self;
			this.userAdmin  = userAdmin;
		}
		
		public final boolean isSelf()
		{
			return this.self;
		}
		
		public final boolean isUserAdmin()
		{
			return this.userAdmin;
		}
	}
	
	/**
	 * When the target is the requesting user, the requester's own manager is reused; otherwise a
	 * manager is built through OtherUserContext, so later permission checks reflect the target's
	 * rights, not the requester's.
	 */
	private static final TractionSecurityManager getSecurityManager(final UserContext requestingUserContext, final User_ user)
	{
		if (requestingUserContext.getUser().equals(user))
			return requestingUserContext.getSecurityManager();
		else
			return OtherUserContext.forUser(user).getSecurityManager();
	}
	
	protected final UserContext requestingUserContext;
	protected final UserDataInterpreter targetUserData;
	
	/**
	 * Fixed at construction, so a change in admin rights after this object is built is not seen by
	 * isSelf, isUserAdmin or checkIsOrCanAdminQ.
	 */
	protected final RequestingUserType requestingUserType;
	
	/**
	 * Both caches stay null until their accessor methods first fill them.
	 */
	private TractionSecurityManager targetUserSecurity;
	private EmailAddressCollection emailAddresses;

	protected AbstractUserAdminPermission(final UserContext requestingUserContext, final UserDataInterpreter targetUserData)
	{
		this.requestingUserContext  = requestingUserContext;
		this.targetUserData         = targetUserData;
		
		// The user-admin check runs here, once per instance, even if no admin check is used later.
		this.requestingUserType     = RequestingUserType.getAdminUserType(requestingUserContext, targetUserData);
	}
	
	/*
	 * Is the target user well-formed?
	 */
	
	protected final boolean checkValidQ()
	{
		return targetUserData.getUser().isValid();
	}
	
	protected final void checkValidX()
	{
		targetUserData.getUser().checkValidX();
	}
	
	/*
	 * Is the target user a "real" account?
	 */
	
	protected final boolean checkNamedAccountQ()
	{
		return targetUserData.getUser().isNamedAccount();
	}
	
	protected final void checkNamedAccountX()
	{
		// A failing named-account or local-password check raises MessageException, while failed
		// account-state checks below raise ForbiddenException.
		if (!targetUserData.getUser().isNamedAccount())
			throw new MessageException("This is not a named user account.");
	}

	/*
	 * Is the requesting user the same as the target user?
	 */
	
	protected final boolean isSelf()
	{
		return requestingUserType.isSelf();
	}
	
	/*
	 * Does the requesting user have permission to act on behalf of the target user?
	 */
	
	protected final boolean isUserAdmin()
	{
		return requestingUserType.isUserAdmin();
	}
	
	protected final boolean checkIsOrCanAdminQ()
	{
		// Same as isSelf() || isUserAdmin(), both read from the cached type.
		if (!isSelf())
		{
			if (!isUserAdmin())
				return false;
		}
		
		return true;
	}
	
	protected final void checkIsOrCanAdminX() throws AuthenticationException
	{
		if (isSelf())
			return;
		
		// Unlike the Q form, this asks the security manager again at call time instead of reading
		// the cached flag, and leaves the failure exception to checkUserAdminX.
		requestingUserContext.getSecurityManager().checkUserAdminX(this.targetUserData.getUser());
	}
	
	/*
	 * Does the target user have the LOGIN permission?
	 */
	
	protected final boolean checkLoginQ()
	{
		// Asks the target's security manager, so it tests whether the target, not the requester,
		// holds LOGIN.
		return targetUserSecurity().checkPermissionQ(Permission.LOGIN);
	}
	
	protected final void checkLoginX() throws AuthenticationException
	{
		targetUserSecurity().checkPermissionX(Permission.LOGIN);
	}
	
	/*
	 * Is the target user account active?
	 */
	
	protected final boolean checkActiveQ()
	{
		return targetUserData.isActive();
	}
	
	protected final void checkActiveX()
	{
		if (!targetUserData.isActive())
			throw new ForbiddenException("This user account is currently disabled.");
	}
	
	/*
	 * Is authentication enabled for the target user?
	 */
	
	protected final boolean checkAuthenticationEnabledQ()
	{
		return targetUserData.isAuthenticationEnabled();
	}
	
	protected final void checkAuthenticationEnabledX()
	{
		if (!targetUserData.isAuthenticationEnabled())
			throw new ForbiddenException("Authentication is currently disabled for this user account.");
	}
	
	/*
	 * Is the target user account managed locally (within this instance)? 
	 */
	
	protected final boolean checkLocalPasswordQ()
	{
		return !targetUserData.getUser().isPasswordManagedExternally();
	}
	
	protected final void checkLocalPasswordX()
	{
		// The message comes from an overridable method, so a subclass can change the text without
		// changing the check.
		if (!checkLocalPasswordQ())
			throw new MessageException(getNonLocalPasswordManagementErrorMessage());
	}
	
	protected String getNonLocalPasswordManagementErrorMessage()
	{
		return "This feature is only available for locally managed accounts.";
	}
	
	protected String getPasswordChangeErrorMessageDisabled()
	{
		return i18n.core("setting_user_password_message_password_change_disabled");
	}
	
	protected final String getPasswordResetErrorMessageDisabled()
	{
		return i18n.core("password_reset_request_message_disabled");
	}

	/*
	 * Is the presented email address verified?
	 */
	
	protected final boolean checkVerifiedEmailQ(final String emailAddress)
	{
		// A null address returns false without loading the email collection.
		if (emailAddress == null)
			return false;
		
		if (emailAddresses().hasVerified(emailAddress))
			return true;
		
		return false;
	}
	
	protected final void checkVerifiedEmailAddressX(final String emailAddress)
	{
		if (emailAddress == null)
			throw new ForbiddenException("No verified email addresses available.");
		
		else
		{
			// Only EXTERNAL and LOCAL_VERIFIED pass; an unverified local address is Forbidden, and
			// an unknown one is a MessageException.
			switch (emailAddresses().find(emailAddress))
			{
				case EXTERNAL:
				case LOCAL_VERIFIED:
					break;
					
				case LOCAL_UNVERIFIED:
					throw new ForbiddenException("This email address has not yet been verified.");
					
				case NOT_PRESENT:
					throw new MessageException("Unrecognized email address.");
			}
		}	
	}

	/*
	 * Is an email address currently awaiting verification?
	 */
	
	protected final boolean checkUnverifiedEmailAddressQ(final String emailAddress)
	{
		// Unlike the X form, there is no null test here; the result is whatever hasLocalUnverified
		// reports.
		if (emailAddresses().hasLocalUnverified(emailAddress))
			return true;
		
		return false;
	}
	
	protected final void checkUnverifiedEmailAddressX(final String emailAddress)
	{
		if (emailAddress == null)
			throw new MessageException("No email address was specified.");
		
		else
		{
			// The mirror of checkVerifiedEmailAddressX: LOCAL_UNVERIFIED is the one case that
			// returns normally, and the other three throw a MessageException quoting the address.
			switch (emailAddresses().find(emailAddress))
			{
				case EXTERNAL:
					throw new MessageException(emailAddress + " comes from an external directory system and is therefore already automatically considered verified.");
					
				case LOCAL_VERIFIED:
					throw new MessageException(emailAddress + " has already been verified.");
					
				case NOT_PRESENT:
					throw new MessageException(emailAddress + " is not associated with this user account.");
			}
		}
	}

	/*
	 * Cached security check references
	 */
	
	/**
	 * The TractionSecurityManager of the target user account.
	 */
	
	protected final TractionSecurityManager targetUserSecurity()
	{
		// The first call resolves the manager through getSecurityManager; later calls return the
		// same object.
		if (this.targetUserSecurity == null)
		{
			this.targetUserSecurity 
				= getSecurityManager(requestingUserContext, targetUserData.getUser());
		}
		
		return this.targetUserSecurity;
	}
	
	/**
	 * The email addresses of the target user account.
	 */
	
	protected final EmailAddressCollection emailAddresses()
	{
		if (emailAddresses == null)
		{
			// Read once from the target data, so changes to the target's addresses after this
			// point are not seen by this instance.
			emailAddresses = this.targetUserData.getEmailAddresses();
		}
		
		return emailAddresses;
	}
	
	/*
	 * Can the requesting user change the target user's password?
	 */
	
	protected final boolean checkPasswordChangeEnabledForRequestingUserQ()
	{
		// Another user's password may be changed only by a server admin.
		if (isSelf())
			return checkPasswordChangeEnabledForSelfQ();

		else
			return requestingUserContext.getSecurityManager().checkServerAdminQ();
	}
	
	/**
	 * Same logic as checkPasswordChangeEnabledForRequestingUserQ, including the
	 * interactive-request test inside the self branch.
	 */
	protected final boolean checkPasswordChangeEnabledForRequestingUserDuringCurrentRequestQ()
	{
		if (isSelf())
			return checkPasswordChangeEnabledForSelfQ();

		else
			return requestingUserContext.getSecurityManager().checkServerAdminQ();
	}
	
	protected final void checkPasswordChangeEnabledForRequestingUserDuringCurrentRequestX() 
	throws AuthenticationException
	{
		// The self branch can throw the password-change-disabled message; for another user,
		// checkServerAdminX supplies the failure.
		if (isSelf())
			checkPasswordChangeEnabledForSelfX();

		else
			requestingUserContext.getSecurityManager().checkServerAdminX();
	}

	protected final void checkPasswordChangeEnabledForRequestingUserX() 
	throws AuthenticationException
	{
		if (isSelf())
			checkPasswordChangeEnabledForSelfX();

		else
			requestingUserContext.getSecurityManager().checkServerAdminX();
	}
	
	/*
	 * Can the target user change their own password?
	 */
	
	private final boolean checkPasswordChangeEnabledForSelfQ()
	{
		// Allowed when the target's flags permit a change, or failing that, when the requester is
		// a server admin. Example: change disabled, not required at next login, requester not a
		// server admin, so false.
		if (!checkPasswordChangeEnabledOrRequiredQ())
			if (!requestingUserContext.getSecurityManager().checkServerAdminQ())
				return false;
		
		return true;
	}
	
	private final void checkPasswordChangeEnabledForSelfX()
	{
		// Uses checkServerAdminQ, not the X form, so a refusal here always carries the
		// password-change-disabled message.
		if (!checkPasswordChangeEnabledOrRequiredQ())
			if (!requestingUserContext.getSecurityManager().checkServerAdminQ())
				throw new ForbiddenException(getPasswordChangeErrorMessageDisabled());
	}
	
	/*
	 * Password-change enabled?
	 */
	
	private final boolean checkPasswordChangeEnabledOrRequiredQ()
	{
		//User must not be forbidden to change the password.
		if (targetUserData.passwordChangeDisabled())
		{
			// Unless they have been interactively prompted to do so at login, in which new passwords are allowed.
			if (!targetUserData.passwordChangeRequiredAtNextInteractiveLogin()
			||   !requestingUserContext.isInteractive())
				return false;
		}
		
		// Reached when change is not disabled, or when it is disabled but required at next
		// interactive login and this request is interactive. Example: disabled, required,
		// non-interactive request returns false.
		return true;
	}

}
