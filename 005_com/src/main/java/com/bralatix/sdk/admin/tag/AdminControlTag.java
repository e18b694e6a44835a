package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.ContainerProcessor;

/**
 * Invokes a SettingControl, with a name.
 *
 */
public class AdminControlTag extends AdminObjectTag<AdminControl> {

    /**
     * {@link AdminControl} variable.
     */
    public static final String VAR_ADMIN_CONTROL = "current.AdminControl";

    /**
     * Returns the currently stored settings control or null.
     * @param scope -- the Scope
     * @return the current AdminControl or null
     */
    public static final AdminControl getCurrentAdminControl(Scope scope) {

        // This returns null when the variable is absent or is not an AdminControl.
        return scope.getVariable(VAR_ADMIN_CONTROL, AdminControl.class);
    }

    /**
     * Sets the currently stored SettingControl.
     * @param scope -- the Scope
     * @param oc -- AdminControl
     */
    public static final void setCurrentAdminControl(Scope scope, AdminControl oc) {

        // The control is stored under both its own variable and the generic admin object variable,
        // so that namespace tags of either kind can resolve it.
        scope.setVariable(VAR_ADMIN_CONTROL, oc);
        setCurrentAdminObject(scope, oc);
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.admin.tag.AdminObjectTag#getAdminObject(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.settings.ContainerProcessor, java.lang.String)
     */
    @Override
    protected AdminControl getAdminObject(Scope scope, ContainerProcessor csm, String name) {

        // A null result here makes tryToLoadResource fail with CONFIRM.
        return csm.getControl(name);
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.admin.tag.AdminObjectTag#modifyScope(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.settings.ContainerProcessor, com.bralatix.sdk.settings.AdminObject)
     */
    @Override
    protected boolean modifyScope(Scope scope, ContainerProcessor csm, AdminControl sc) throws AuthenticationException {

        // This delegates to the shared helper, which sets the current control only when the
        // control allows it.
        return ContainerAdminControls.modifyScopeForAdminControl(scope, csm, sc);
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.admin.tag.AdminObjectTag#getAdminObjectType()
     */
    @Override
    protected final Class<AdminControl> getAdminObjectType() {

        return AdminControl.class;
    }
}
