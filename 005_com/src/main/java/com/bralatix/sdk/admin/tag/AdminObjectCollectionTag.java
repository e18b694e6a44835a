package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.ContainerProcessor;

/**
 * Calls the code attached to the AdminControl references in the relevant collection to modify scoping.
 */
public final class AdminObjectCollectionTag extends AdminObjectTag<AdminObjectCollection> {

    /**
     * This constant is private, so other classes reach the collection through the static
     * accessors.
     */
    private static final String VAR_ADMIN_OBJECT_COLLECTION = "current.AdminObjectCollection";

    /**
     * @param scope -- the Scope
     * @return the current AdminObjectCollection or null
     */
    public static final AdminObjectCollection getCurrentAdminObjectCollection(Scope scope) {

        // This returns null when the variable is absent or has the wrong type.
        return scope.getVariable(VAR_ADMIN_OBJECT_COLLECTION, AdminObjectCollection.class);
    }

    /**
     * @param scope -- a Scope
     * @param oacc -- the collection
     */
    public static final void setCurrentAdminObjectCollection(Scope scope, AdminObjectCollection oacc) {

        // The collection is stored under both its own variable and the generic admin object
        // variable.
        scope.setVariable(VAR_ADMIN_OBJECT_COLLECTION, oacc);
        setCurrentAdminObject(scope, oacc);
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.admin.tag.AdminObjectTag#getAdminObject(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.settings.ContainerProcessor, java.lang.String)
     */
    @Override
    protected AdminObjectCollection getAdminObject(Scope scope, ContainerProcessor csm, String name) {

        // A null result here makes tryToLoadResource fail with CONFIRM.
        return csm.getCollection(name);
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.admin.tag.AdminObjectTag#modifyScope(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.settings.ContainerProcessor, com.bralatix.sdk.settings.AdminObject)
     */
    @Override
    protected boolean modifyScope(Scope scope, ContainerProcessor csm, AdminObjectCollection collection) throws AuthenticationException {

        // The current collection is set only when modifyScope returns true.
        return ContainerAdminObjectCollections.modifyScopeForCollection(scope, csm, collection);
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.admin.tag.AdminObjectTag#getAdminObjectType()
     */
    @Override
    protected final Class<AdminObjectCollection> getAdminObjectType() {

        return AdminObjectCollection.class;
    }
}
