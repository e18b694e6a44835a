package tsi.sdk.settings;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.SimpleAdminControl;

import tsi.admin.ServerAdmin;

/**
 * Admin control that requires permission to create new projects.
 *
 */
public final class ProjectsCreateControl
	extends SimpleAdminControl
{
    /**
     * Entry point.
     * 
     * @param config the configuration properties for this control
     */
    public ProjectsCreateControl( Configuration config )
    {
        super( config );
    }

    @Override
    protected void checkX( Scope scope )
        throws AuthenticationException, MessageException,
            LicenseException
    {
        // Both the user's permission and the server's conditions must allow creating a project;
        // either can throw.
        scope.getContext().getSecurityManager().checkCreateNewProjectX();
        ServerAdmin.conditions.checkCreateNewProjectX( false );
    }
}
