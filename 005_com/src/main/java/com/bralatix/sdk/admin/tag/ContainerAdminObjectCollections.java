package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.ContainerProcessor;

/**
 * Calls the code attached to all AdminControl references, within the relevant collection to modify scoping.
 */
public final class ContainerAdminObjectCollections extends ContainerAdminObjects<AdminObjectCollection> {

    /**
     * Modifies the supplied scope for the specified collection.
     * 
     * @param scope -- the Scope in which the collecion's controls will be used
     * @param csm -- the ContainerProcessor to which this collection is related.
     * @param col -- the collection
     * @return whether to continue execution
     */
    public static final boolean modifyScopeForCollection(Scope scope, ContainerProcessor csm, AdminObjectCollection col) {

        // The current collection is set only on acceptance, so a rejected collection leaves the
        // previous value in place.
        if (col.modifyScope(scope)) {
            AdminObjectCollectionTag.setCurrentAdminObjectCollection(scope, col);
            return true;
        }

        return false;
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.admin.tag.ContainerAdminObjects#getAdminObjects(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.settings.ContainerProcessor)
     */
    @Override
    protected Iterable<? extends AdminObjectCollection> getAdminObjects(Scope scope,
                                                                  ContainerProcessor processor) {

        // This iterates over every collection of the processor.
        return processor.getCollections();
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.admin.tag.ContainerAdminObjects#modifyScope(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.settings.ContainerProcessor, com.bralatix.sdk.settings.AdminObject)
     */
    @Override
    protected boolean modifyScope(Scope scope, ContainerProcessor csm, AdminObjectCollection col) throws AuthenticationException {

        // The scope handling is shared with AdminObjectCollectionTag through the static helper.
        return modifyScopeForCollection(scope, csm, col);
    }

}
