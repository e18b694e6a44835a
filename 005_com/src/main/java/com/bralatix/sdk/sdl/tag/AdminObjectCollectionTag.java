/*
 * Serves as a true/false SDL test for a named collection: the inherited isTrue asks the current
 * container processor for the collection named by the name attribute, answers false when none is
 * found, and otherwise lets ContainerAdminObjectCollections change the scope and decide the
 * answer.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.ContainerProcessor;

/**
 * Implements the "admin_collection" tag, which tests whether the current scope
 * contains a collection with the given name. If so, it stores the collection in
 * the current scope.
 */
public final class AdminObjectCollectionTag extends AdminObjectTag<AdminObjectCollection> {
	public AdminObjectCollectionTag(Configuration config) {
		super(config);
	}

	
	/**
	 * Private, so other classes reach the stored collection only through the two static accessors
	 * below.
	 */
	private static final String VAR_ADMIN_OBJECT_COLLECTION = "current.AdminObjectCollection";

    @Override
    protected AdminObjectCollection getAdminObject(final Scope scope, final ContainerProcessor processor, final String name) {
        return processor.getCollection(name);
    }

    @Override
    protected boolean modifyScope(final Scope scope, final ContainerProcessor processor, final AdminObjectCollection collection)
                    throws AuthenticationException {
        return ContainerAdminObjectCollections.modifyScopeForCollection(scope, processor, collection);
    }
    
    public static final AdminObjectCollection getCurrentAdminObjectCollection(final Scope scope) {
        return (AdminObjectCollection) scope.getVariable(VAR_ADMIN_OBJECT_COLLECTION);
    }

    /**
     * Also records the collection as the current generic admin object, keeping both variables in
     * step.
     */
    public static final void setCurrentAdminObjectCollection(final Scope scope, final AdminObjectCollection collection) {
        scope.setVariable(VAR_ADMIN_OBJECT_COLLECTION, collection);
        AdminObjectTag.setCurrentAdminObject(scope, collection);
    }
}
