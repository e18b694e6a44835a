/*
 * Supplies a placeholder user directory for journal import, with fixed names and a description,
 * sign in and sign out reported as supported, and password recovery and keep-alive reported as
 * unsupported. Its permissions manager, authenticator and login manager each come from a
 * UserDirectoryUtil factory: the permissions manager is built from the visitor principal provider
 * and the login manager for the single user name "Visitor". Each load method initializes its
 * component with this directory and the configurable properties before returning it, so the caller
 * gets a ready component.
 */
package tsi.sdk.admin;

import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.props.GetProperty;

import core.traction.sdk.util.UserDirectoryUtil;

/**
 * Placeholder user directory that is activated during journal import
 */
public final class ImportJournal extends PlaceholderUserDirectory {

	public ImportJournal(){}

	@Override
	public final String getName(){
		// Fixed internal name of this directory; the display name and short display name both come
		// from getDisplayName.
		return "import/rebuild/test";
	}

	@Override
	public final String getDisplayName(){
		return "Import Journal";
	}

	@Override
	public final String getShortDisplayName(){
		return getDisplayName();
	}

	@Override
	public final String getDescription(){
		return "Automatically activated during journal import";
	}

	/**
	 * @return false
	 */
	@Override
	public final boolean getSupportsPasswordRecovery(){
		return false;
	}

	/**
	 * @return true
	 */
	@Override
	public final boolean getSupportsSignIn(TractionRequest req){
		return true;
	}

	/**
	 * @return true
	 */
	@Override
	public final boolean getSupportsSignOut(TractionRequest req){
		return true;
	}

	/**
	 * @return false
	 */
	@Override
	public final boolean getRequiresKeepAlive(TractionRequest req){
		return false;
	}

	@Override
	protected final PermissionsManager loadPermissionsManager(GetProperty configurableProperties){
		final PermissionsManager permissionsManager = 
			UserDirectoryUtil.getSinglePrincipalAllPermissionsManager(getVisitorPrincipalProvider());
		// Initialized here, before returning, with this directory and the given properties; the
		// authenticator and login manager below follow the same order.
		permissionsManager.init(
			this,
			configurableProperties
		);
		return permissionsManager;
	}

	@Override
	protected final Authenticator loadAuthenticator(GetProperty configurableProperties){
		final Authenticator authenticator = UserDirectoryUtil.getAllAuthenticationAlwaysAllowedAuthenticator();
		authenticator.init(
			this, 
			configurableProperties
		);
		return authenticator;
	}

	@Override
	protected final LoginManager loadLoginManager(GetProperty configurableProperties){
		// The single user name is fixed as "Visitor".
		final LoginManager loginManager = UserDirectoryUtil.getSingleUserNoOpLoginManager("Visitor");
		loginManager.init(this, configurableProperties);
		return loginManager;
	}
}
