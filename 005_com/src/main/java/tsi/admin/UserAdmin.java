/*
 * Validates proposed user names and checks logins, with a separate path for the Owner account that
 * tests the password against the license's owner keys. getUserNameError returns an error object
 * whose type is NONE when the name passes. checkPassword tries the owner test first and falls back
 * to the current auth provider. checkOwnerPassword is the one owner test: the Q methods reduce it
 * to a boolean, and checkOwnerPasswordX turns each failure into a logged warning and a thrown
 * LoginException. licenseAllowsMoreActiveAccounts compares the active user count with the license
 * account limit.
 */
package tsi.admin;

import com.bralatix.sdk.admin.AbstractLogin;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.admin.UserManager;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.util.Vector;

import tsi.QuickExitException;
import tsi.auth.AuthException;
import tsi.auth.AuthProviderSet;
import tsi.auth.LoginException;
import tsi.auth.LoginExceptionUtil;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

public final class UserAdmin
{
	public static enum UserNameErrorType
	{
		EMPTY( "setting_user_username_error_message_empty" ),
		INVALID_CHARACTERS( "setting_user_username_error_message_invalid_characters" ),
		RESERVED( "setting_user_username_error_message_reserved" ),
		COLLISION( "setting_user_username_error_message_collision" ),
		NONE( null );

		private final String coreMsgResourceName;

		private UserNameErrorType( String coreMsgResourceName )
		{
			this.coreMsgResourceName = coreMsgResourceName;
		}

		/**
		 * NONE has no resource name, so it yields null; every other type formats its message with
		 * the user name as the only argument.
		 */
		public String getError( String userName )
		{
			if ( coreMsgResourceName == null )
				return null;
			else
				return i18n.core( coreMsgResourceName, new String[] { userName } );
		}
	};

	public static final class UserNameError
	{
		private final UserNameErrorType type;
		private final String userName;

		private UserNameError( UserNameErrorType type, String userName )
		{
			this.type = type;
			this.userName = userName;
		}

		public final UserNameErrorType getType()
		{
			return type;
		}

		public final String getMessage()
		{
			return type.getError( userName );
		}
	}

	/**
	 * The checks run in order and the first failure wins: empty after trimming, illegal
	 * characters, reserved names (case-insensitive), then collision. changeUserId is the user
	 * being renamed, so that user's own current name is not a collision; pass 0 or less for a new
	 * user. Example: renaming user 7 to the name it already has finds getId() == 7 and passes,
	 * while a new user (0) with that name gets COLLISION.
	 */
	public static UserNameError getUserNameError( String userName, int changeUserId )
	{
		// The error keeps the trimmed name, so "  " yields EMPTY with "" as the message argument.
		userName = userName.trim();
		if ( userName.length() == 0 ) {
			return new UserNameError( UserNameErrorType.EMPTY, userName );
		}
		if ( UserManager.ILLEGAL_USERNAME_CHARS.matcher( userName ).find() ) {
			return new UserNameError( UserNameErrorType.INVALID_CHARACTERS, userName );
		}
		if ( userName.equalsIgnoreCase( "Owner" ) || userName.equalsIgnoreCase( "(super)" ) || userName.equalsIgnoreCase( "Visitor" ) ) {
			return new UserNameError( UserNameErrorType.RESERVED, userName );
		}
		User_ test = Engine.atoms.getUser( userName );
		if ( test.isValid() && ( changeUserId <= 0 || test.getId() != changeUserId ) ) {
			return new UserNameError( UserNameErrorType.COLLISION, userName );
		}
		// NONE carries no name, and its getMessage returns null.
		return new UserNameError( UserNameErrorType.NONE, null );
	}
	
	/**
	 * A valid owner login returns true at once. Otherwise the provider reports failure by throwing
	 * AuthException, which becomes false here; any other exception propagates.
	 */
	public static boolean checkPassword( String user, String password, TsiServletRequest req )
	{
		if ( checkOwnerLoginQ( user, password ) )
			return true;
		try
		{
			AuthProviderSet.getCurrentProvider().checkLogin( new SimpleLogin( user, password, req.getClientCertificate() ), req );
			return true;
		}
		catch ( AuthException ae )
		{
		}
		return false;
	}

	/**
	 * On success the redirect is sent and the method returns normally. If sending fails with an
	 * IOException, QuickExitException is thrown so the caller does not go on handling the request.
	 */
	public static void denyAccessForceLogin( TsiServletRequest req, TsiServletResponse res, User_ user )
	{
		try
		{
			LoginExceptionUtil.accessDeniedException( new SimpleLogin( user.getName(), null ) ).actuallySendRedirect( req, res );
			return;
		}
		catch ( IOException e )
		{
		}
		throw new QuickExitException();
	}
	
	private static enum OwnerPasswordTestResult
	{
		OK,
		NO_OWNER_LICENSE_KEYS,
		JOURNAL_OWNER_KEY_NOT_IN_LICENSE_OWNER_KEYS,
		WRONG_PASSWORD;
	}
	
	/**
	 * Checks the owner password against the license, reporting which test failed.
	 */
	private static final OwnerPasswordTestResult checkOwnerPassword( String pw )
	{
		// The checks run in order: the license has no owner keys, then the journal's owner key is
		// missing from them, then the password is wrong. A journal whose owner key is null skips
		// the membership check.
		JournalInfo<?> ji = ServerAdmin.getDbList().getCurrent();
		CLicenseInfo li = ServerAdmin.getLicenseInfo();
		String ownerKey = ji.getCreationDetails().getOwnerKey();
		Vector<String> ownerKeys = li.getOwnerKeys();
		if ( ownerKeys == null )
		{
			return OwnerPasswordTestResult.NO_OWNER_LICENSE_KEYS;
		}
		if ( ownerKey != null && ownerKeys.indexOf( ownerKey ) == -1 )
		{
			return OwnerPasswordTestResult.JOURNAL_OWNER_KEY_NOT_IN_LICENSE_OWNER_KEYS;
		}
		if ( li.checkOwnerPassword( pw ) )
		{
			return OwnerPasswordTestResult.OK;
		}
		return OwnerPasswordTestResult.WRONG_PASSWORD;
	}

	/**
	 * Any name other than "Owner" (case-insensitive) returns false without reading the license.
	 */
	public static final boolean checkOwnerLoginQ( String name, String pw )
	{
		if ( !name.equalsIgnoreCase( "Owner" ) )
		{
			return false;
		}
		return checkOwnerPasswordQ( pw );
	}
	
	public static final boolean checkOwnerPasswordQ( Login<?> login )
	{
		return checkOwnerPasswordQ( AbstractLogin.getPasswordAsString( login ) );
	}
	
	public static final boolean checkOwnerPasswordQ( String pw )
	{
		OwnerPasswordTestResult result = checkOwnerPassword( pw );
		if ( result == OwnerPasswordTestResult.OK )
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns normally only for OK. Each failure logs its own reason but throws the same
	 * bad-owner-password exception, so callers cannot tell the causes apart.
	 */
	public static final void checkOwnerPasswordX( Login<?> login, String pw ) throws LoginException
	{
		switch( checkOwnerPassword( pw ) )
		{
			case OK:
			{
				break;
			}
			case NO_OWNER_LICENSE_KEYS:
			{
				Debug.logWarning( "Owner login failed: the license does not contain any owner license keys." );
				throw LoginExceptionUtil.badOwnerPasswordException( login );
			}
			case JOURNAL_OWNER_KEY_NOT_IN_LICENSE_OWNER_KEYS:
			{
				Debug.logWarning( "Owner login failed: the journal owner key is not in the license owner keys." );
				throw LoginExceptionUtil.badOwnerPasswordException( login );
			}
			case WRONG_PASSWORD:
			{
				Debug.logWarning( "Owner login failed: the wrong password was supplied." );
				throw LoginExceptionUtil.badOwnerPasswordException( login );
			}
		}
	}
	
	public static final boolean licenseAllowsMoreActiveAccounts()
	{
		CLicenseInfo licenseInfo = ServerAdmin.getLicenseInfo();
		// Example: with a limit of 10 and 10 active accounts, the result is false. A license
		// without an account limit always allows more.
		if ( licenseInfo.hasAccountLimit() && Engine.admin.getUserManager().getUserCount().getActive() >= licenseInfo.getNumAccounts() )
		{
			return false;
		}
		return true;
	}
}
