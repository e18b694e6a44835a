package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.ContainerProcessor;

import java.util.Arrays;
import java.util.List;

public final class ContainerAdminObjectCollections  extends ContainerAdminObjects<AdminObjectCollection> {
    public ContainerAdminObjectCollections(Configuration config) {
        super(config);
    }


    protected List<AdminObjectCollection> getAdminObjects(Scope scope, ContainerProcessor processor) {
        return Arrays.asList(processor.getCollections());
    }

    protected boolean modifyScope(Scope scope, ContainerProcessor processor, AdminObjectCollection collection) throws AuthenticationException {
        return modifyScopeForCollection(scope,processor,collection);
    }    
    
    /**
     * Returns true only when the collection modifies the scope, so the body is skipped when the collection
     * declines to modify the scope; the current collection is only set on success.
     */
    public static final boolean modifyScopeForCollection(Scope scope, ContainerProcessor processor, AdminObjectCollection collection) {
        if (collection.modifyScope(scope)) {
            AdminObjectCollectionTag.setCurrentAdminObjectCollection(scope,collection);
            return true;
        }
        return false;
    }    


}
