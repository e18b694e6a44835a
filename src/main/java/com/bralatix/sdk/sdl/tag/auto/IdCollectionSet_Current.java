/*
 * Supplies the AbstractCIdCollectionTag base with the current collection of the scope's current
 * collection set, with no attribute lookup.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractCIdCollectionTag;

public final class IdCollectionSet_Current extends AbstractCIdCollectionTag {
	public IdCollectionSet_Current(final Configuration configuration) {
		super(configuration);
	}

	protected final CIdCollection getCollection(final Scope scope) {
		// The collection is fetched only when the helper invokes the lambda.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentCollectionSet().getCurrent(), null);
	}
}
