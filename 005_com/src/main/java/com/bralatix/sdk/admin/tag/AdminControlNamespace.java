package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObject;

/**
 * Provides the String represenation of the name by which a stored setting value should be
 * managed in any {@link PropStore} storage space.
 */
public final class AdminControlNamespace extends AbstractAdminObjectNamespace {

    /* (non-Javadoc)
     * @see com.bralatix.sdk.admin.tag.AbstractAdminObjectNamespace#getAdminObject(com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected final AdminObject getAdminObject(Scope scope) {

        // This is the same lookup the config provider uses, so the namespace follows the current
        // control.
        return AdminControlTag.getCurrentAdminControl(scope);
    }
}
