package tsi.sdk.settings;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.SimpleAdminControl;

import core.traction.sdk.admin.NewUserCreationMethod;

import tsi.admin.ServerAdmin;

/**
 * A control used to display the "New User" button. This checks the security
 * manager and also for whether or not more users can be created.
 */
public final class UsersCreateControl extends SimpleAdminControl {

	
	/**
	 * Constructs an instance of a control to indicate that the current operation requires the right to create new users.
	 * @param config {@link Configuration} instance describing the configured property of the setting pertaining to this control.
	 */
	public UsersCreateControl(Configuration config) {
		super(config);
	}

	
	/** 
	 * @see com.bralatix.settings.SimpleAdminControl#checkX(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	protected void checkX(Scope scope) throws AuthenticationException,
			MessageException, LicenseException {

		// The caller's right to create users is checked first; then the server conditions are
		// checked, such as whether more users can be created.
		scope.getContext().getSecurityManager().checkCreateNewUserX();
		// Address book access is passed on, so the server-side check depends on the caller's
		// rights as well as the creation method.
		ServerAdmin.conditions.checkCreateNewUserX(NewUserCreationMethod.ADMIN_GENERAL, false,  scope.getContext().getSecurityManager().checkAccessAddressBookQ());
	}
}
