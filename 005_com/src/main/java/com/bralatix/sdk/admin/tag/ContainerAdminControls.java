package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.ContainerProcessor;

/**
 * Calls the code attached to AdminControl references within a either an explicitly defined container
 * processor or the currently selected ContainerProcessor to modify scoping.
 */
public class ContainerAdminControls extends ContainerAdminObjects<AdminControl> {

    /**
     * Modifies the supplied scope for the specified control.
     * 
     * @param scope -- Scope in which control code will be executed
     * @param cm -- ContainerProcessor for this control
     * @param sc -- the control
     * @return whether to continue execution
     */
    public static final boolean modifyScopeForAdminControl(Scope scope, ContainerProcessor cm, AdminControl sc) {

        // The current control is set only when the control accepts the scope, so a vetoed control
        // leaves the previous one in place.
        if (sc.modifyScope(scope)) {
            AdminControlTag.setCurrentAdminControl(scope, sc);
            return true;
        }

        return false;
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.admin.tag.ContainerAdminObjects#getAdminObjects(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.settings.ContainerProcessor)
     */
    @Override
    protected Iterable<? extends AdminControl> getAdminObjects(Scope scope,
                                                               ContainerProcessor processor) {

        // This iterates over every control of the processor.
        return processor.getControls();
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.admin.tag.ContainerAdminObjects#modifyScope(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.settings.ContainerProcessor, com.bralatix.sdk.settings.AdminObject)
     */
    @Override
    protected boolean modifyScope(Scope scope, ContainerProcessor csm, AdminControl sc) throws AuthenticationException {

        // The scope handling is shared with AdminControlTag through the static helper.
        return modifyScopeForAdminControl(scope, csm, sc);
    }

}
