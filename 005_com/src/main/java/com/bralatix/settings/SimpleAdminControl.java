package com.bralatix.settings;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminControl;

public class SimpleAdminControl extends AdminControl {

    @Override
    public boolean modifyScope(Scope scope) {
        // If the superclass refuses the scope, no check runs.
        if (!super.modifyScope(scope)) {
            return false;
        }
        try {
            // An authentication failure hides the control entirely, while a message or licence
            // failure still renders it, but disabled and with the exception message as the reason.
            checkX(scope);
        } catch (AuthenticationException e) {
            return false;
        } catch (MessageException | LicenseException e) {
            scope.putBooleanProperty("admin.control.disabled", true);
            scope.putProperty("admin.control.disabled.reason", e.getMessage());
        }
        return true;
    }

    /**
     * Override this method to do checks on the current user's permissions that
     * are needed to allow this control to be modified.
     * 
     * @param scope The scope in use when the setting is being set.
     * @throws AuthenticationException - If this control's data isn't available to the 
     *   current user.  The control will not be rendered at all.
     * @throws MessageException If the control's data is available but cannot be modified.
     *   The control is marked as disabled, with the exception message as the reason.
     */
    protected void checkX(Scope scope) throws AuthenticationException {
        //Do nothing in the base case.
    }
}
