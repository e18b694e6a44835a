/*
 * Namespace tag for admin object collections that namespaces the collection stored under
 * current.AdminObjectCollection, printing nothing when no collection has been set in the scope.
 */
package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObject;

public class AdminObjectCollectionNamespace extends AbstractAdminObjectNamespace {

	public AdminObjectCollectionNamespace(final Configuration config) {
		super(config);
	}

	/* 
	 * @see com.bralatix.sdk.admin.tag.AbstractAdminObjectNamespace#getAdminObject(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	protected final AdminObject getAdminObject(final Scope scope) {
		return AdminObjectCollectionTag.getCurrentAdminObjectCollection(scope);
	}

}
