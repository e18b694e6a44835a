package com.bralatix.settings;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminControl;

/**
 * Admin control that stays hidden on authentication failure and shows disabled with a reason on
 * message or license failures.
 */
public class SimpleAdminControl extends AdminControl {

    public SimpleAdminControl(Configuration config) {
        super(config);
    }

    @Override
    public boolean modifyScope(Scope scope) {
        if (!super.modifyScope(scope)) return false;

        // an authentication failure hides the control; other failures disable it with a reason
        try {
            // checkX does nothing here; subclasses add checks by throwing from it.
            checkX(scope);
        } 
        catch (AuthenticationException ex) {
            // False hides the control entirely instead of showing it disabled.
            return false;
        }
        catch (MessageException | LicenseException ex) {
            // The exception message is passed to the scope as the reason shown for the disabled
            // control.
            scope.putBooleanProperty("admin.control.disabled", true);
            scope.putProperty("admin.control.disabled.reason", ex.getMessage());
        }
        // Without an exception the control is shown enabled.
        return true;
    }

    /**
     * This method is designed to be a place where people can override this class
     * to throw AuthenticationException or MessageExceptions
     * 
     * @throws AuthenticationException
     */
    protected void checkX(Scope scope) throws AuthenticationException {
        
    }
}
