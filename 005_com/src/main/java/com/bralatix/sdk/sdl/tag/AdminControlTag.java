/*
 * Serves as a true/false SDL test for a named control: the inherited isTrue looks up the name
 * attribute in the current container processor via getAdminObject, answers false when no control
 * is found, and otherwise hands the scope change and the final answer to ContainerAdminControls.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.ContainerProcessor;

/**
 * Implements the "admin_control" tag, which tests whether the current container
 * contains a control with the specified name. If so, it stores the control in the
 * current scope.
 */
public class AdminControlTag extends AdminObjectTag<AdminControl> {
    public AdminControlTag(Configuration config) {
        super(config);
    }


    public static final String  VAR_ADMIN_CONTROL = "current.AdminControl";


    @Override
    protected AdminControl getAdminObject(final Scope scope, final ContainerProcessor processor, final String name) {
        return processor.getControl(name);
    }

    @Override
    protected boolean modifyScope(final Scope scope, final ContainerProcessor processor, final AdminControl setting)
                    throws AuthenticationException {
        return ContainerAdminControls.modifyScopeForAdminControl(scope, processor, setting);
    }


    public static final AdminControl getCurrentAdminControl(final Scope scope) {
        return (AdminControl) scope.getVariable(VAR_ADMIN_CONTROL);
    }

    /**
     * Sets both the control-specific variable and the shared admin-object variable, so code
     * reading either one sees the same control.
     */
    public static final void setCurrentAdminControl(final Scope scope, final AdminControl control) {
        scope.setVariable(VAR_ADMIN_CONTROL, control);
        AdminObjectTag.setCurrentAdminObject(scope, control);
    }
}
