package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.ContainerProcessor;

/**
 * Loops over all admin controls of the current container.
 */
public class ContainerAdminControls extends ContainerAdminObjects<AdminControl> {

    /**
     * This splits out the scope modification logic from the
     * confirmation that the associated resource exists as a care-and-feeding
     * task (so that we only have to worry about properly configuring the UI
     * rather than all of the upstream care-and-feeding stuff)
     */
    public static final boolean modifyScopeForAdminControl(final Scope scope, final ContainerProcessor processor, final AdminControl control) {
    		// Returning false skips the children of a loop iteration, or vetoes display in
    		// AdminControlTag.
    		if (control.modifyScope(scope)) {
    			AdminControlTag.setCurrentAdminControl(scope, control);

    			return true;
    		} else {
    			return false;
    		}
    }

    public ContainerAdminControls(final Configuration config) {
        super(config);
    }

    @Override
    protected Iterable<? extends AdminControl> getAdminObjects(final Scope scope, final ContainerProcessor processor) {
        return processor.getControls();
    }

    @Override
    protected boolean modifyScope(final Scope scope, final ContainerProcessor processor, final AdminControl control) throws AuthenticationException {
        return modifyScopeForAdminControl(scope, processor, control);
    }

}
