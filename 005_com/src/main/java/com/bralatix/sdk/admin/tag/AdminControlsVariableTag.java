package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.ContainerProcessor;

/**
 * Calls the code attached to all AdminControl references in a single variable to modify scoping.
 */
public final class AdminControlsVariableTag extends ContainerAdminControls {

    /* (non-Javadoc)
     * @see com.bralatix.sdk.admin.tag.ContainerAdminControls#getAdminObjects(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.settings.ContainerProcessor)
     */
    @Override
    @SuppressWarnings("unchecked")
    protected final Iterable<? extends AdminControl> getAdminObjects(Scope scope,
                                                                     ContainerProcessor processor) {

        // The configured name is the name of a scope variable holding the controls, not the name
        // of a control.
        String listSource = getConfiguration().getName();

        // This cast is unchecked, and it returns null when the variable is absent.
        return (Iterable<? extends AdminControl>) scope.getVariable(listSource);
    }
}
