package tsi.sdk.settings;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.SimpleAdminControl;

import core.traction.sdk.admin.NewUserCreationMethod;

import tsi.admin.ServerAdmin;

/**
 * A simple control to make sure it is possible to create a user.
 */
public final class UsersCreateControl extends SimpleAdminControl
{
	@SuppressWarnings("deprecation")
	@Override
	protected final void checkX(Scope scope) throws AuthenticationException, MessageException, LicenseException
	{
		// Checked in order: the current user's right to create users first, then the server-wide
		// conditions for admin-created users.
		scope.getContext().getSecurityManager().checkCreateNewUserX();
		// The address-book access flag is passed through so the conditions can take the caller's
		// address-book rights into account.
		ServerAdmin.conditions.checkCreateNewUserX(NewUserCreationMethod.ADMIN_GENERAL, false, scope.getContext().getSecurityManager()
				.checkAccessAddressBookQ());
	} // checkX
} // class check control
