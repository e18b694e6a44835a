package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObject;

/**
 * Provides the String representation of the name by which a stored setting value should be
 * managed in any {@link PropStore} storage space.
 */
public class AdminObjectCollectionNamespace extends AbstractAdminObjectNamespace {

    /* (non-Javadoc)
     * @see com.bralatix.sdk.admin.tag.AbstractAdminObjectNamespace#getAdminObject(com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected final AdminObject getAdminObject(Scope scope) {

        // This resolves against the current collection, not against a control.
        return AdminObjectCollectionTag.getCurrentAdminObjectCollection(scope);
    }
}
