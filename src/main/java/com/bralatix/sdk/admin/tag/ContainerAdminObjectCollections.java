package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.ContainerProcessor;

/**
 * Loops over all collections of the current container.
 */
public final class ContainerAdminObjectCollections extends ContainerAdminObjects<AdminObjectCollection> {

    /**
     * This splits out the scope modification logic from the
     * confirmation that the associated resource exists as a care-and-feeding
     * task (so that we only have to worry about properly configuring the UI
     * rather than all of the upstream care-and-feeding stuff)
     */
    public static final boolean modifyScopeForCollection(final Scope scope, final ContainerProcessor processor, final AdminObjectCollection collection) {
    		if (collection.modifyScope(scope)) {
    			AdminObjectCollectionTag.setCurrentAdminObjectCollection(scope, collection);

    			return true;
    		} else {
    			return false;
    		}
    }

    @Override
    protected Iterable<? extends AdminObjectCollection> getAdminObjects(final Scope scope, final ContainerProcessor processor) {
        return processor.getCollections();
    }

    public ContainerAdminObjectCollections(final Configuration config) {
        super(config);
    }

    @Override
    protected boolean modifyScope(final Scope scope, final ContainerProcessor processor, final AdminObjectCollection collection) throws AuthenticationException {
        return modifyScopeForCollection(scope, processor, collection);
    }

}
