package tsi.sdk.settings;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.SimpleAdminControl;

import tsi.admin.ServerAdmin;

/**
 * Prevents creation of a new project unless the current user may create
 *  one and the server conditions allow it.
 */
public final class ProjectsCreateControl extends SimpleAdminControl
{
	@Override
	protected void checkX( Scope scope ) throws AuthenticationException, MessageException, LicenseException
	{
		// Both the user's right and the server conditions must pass; each throws when it fails.
		scope.getContext().getSecurityManager().checkCreateNewProjectX();
		ServerAdmin.conditions.checkCreateNewProjectX( false );
	}
}
