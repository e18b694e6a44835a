/*
 * Conditional tag that loads one AdminObjectCollection by name through the processor's
 * getCollection. Its body is shown only if
 * ContainerAdminObjectCollections.modifyScopeForCollection accepts the collection. It also owns
 * the scope variable for the current collection, which AdminObjectCollectionNamespace reads
 * through the static getter.
 */
package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.ContainerProcessor;

/**
 * TODO: bad name, but "collections" in general are generic lists
 *
 */
public final class AdminObjectCollectionTag extends AdminObjectTag<AdminObjectCollection> {

  /**
   * Private, so other code reaches this variable only through the two static accessors below.
   */
  private final static String VAR_ADMIN_OBJECT_COLLECTION = "current.AdminObjectCollection";

  public static final AdminObjectCollection getCurrentAdminObjectCollection(final Scope scope) {
    return scope.getVariable(VAR_ADMIN_OBJECT_COLLECTION, AdminObjectCollection.class);
  }

  /**
   * Also sets current.AdminObject, so generic admin object readers see the same collection.
   */
  public static final void setCurrentAdminObjectCollection(final Scope scope, final AdminObjectCollection collection) {
    scope.setVariable(VAR_ADMIN_OBJECT_COLLECTION, collection);
    AdminObjectTag.setCurrentAdminObject(scope, collection);
  }

	public AdminObjectCollectionTag(final Configuration config) {
		super(config);
	}

	@Override
	protected AdminObjectCollection getAdminObject(final Scope scope, final ContainerProcessor processor, final String name) {
		// A null result makes AdminObjectTag report an unrecognized name.
		return processor.getCollection(name);
	}

	@Override
	protected boolean modifyScope(final Scope scope, final ContainerProcessor processor, final AdminObjectCollection collection) throws AuthenticationException {
		// False vetoes display; only on true is the collection stored as current.
		return ContainerAdminObjectCollections.modifyScopeForCollection(scope, processor, collection);
	}

	@Override
	protected final Class<AdminObjectCollection> getAdminObjectType() {
		return AdminObjectCollection.class;
	}
	
	
}
