/*
 * Iterates the admin controls of the current container processor in the order the processor
 * returns them. A control's body is evaluated only when the control accepts the scope. In that
 * case the control is also recorded as the current admin control for nested tags.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.ContainerProcessor;

import java.util.Arrays;
import java.util.List;

public class ContainerAdminControls extends ContainerAdminObjects<AdminControl> {
    public ContainerAdminControls(Configuration config) {
        super(config);
    }


    protected List<? extends AdminControl> getAdminObjects(Scope scope, ContainerProcessor processor) {
        // Wraps the processor's array in a fixed-size list view backed by that array.
        return Arrays.asList(processor.getControls());
    }
    
    protected boolean modifyScope(Scope scope, ContainerProcessor processor, AdminControl control) throws AuthenticationException {
        return modifyScopeForAdminControl(scope,processor,control);
    }
    
    /**
     * Public and static so other tags can prepare a scope for a single control in the same way.
     */
    public static final boolean modifyScopeForAdminControl(Scope scope, ContainerProcessor processor, AdminControl control) {
        if (control.modifyScope(scope)) {
            AdminControlTag.setCurrentAdminControl(scope,control);
            return true;
        }
        return false;
    }    

}
