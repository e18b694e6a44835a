package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.ContainerProcessor;

import java.util.List;

/**
 * Implements the "admin_control_variable" tag (which loops over the collection of admin
 * controls stored in the variable named after the current tag).
 */
public final class AdminControlsVariableTag extends ContainerAdminControls {
    public AdminControlsVariableTag(Configuration config) {
        super(config);
    }


    @Override
    @SuppressWarnings("unchecked")
    protected final List<? extends AdminControl> getAdminObjects(final Scope scope,
                    final ContainerProcessor processor) {
        // Reads the list from the variable named after this tag; the processor argument is not
        // used.
        return (List<AdminControl>) scope.getVariable(getConfiguration().getName());
    }
}
