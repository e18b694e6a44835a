/*
 * Supplies the AbstractIdCollectionSetTag base with the scope's current collection set itself,
 * rather than a single collection from it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractIdCollectionSetTag;

public final class IdCollectionSet_collections extends AbstractIdCollectionSetTag {
	public IdCollectionSet_collections(final Configuration configuration) {
		super(configuration);
	}

	protected final IdCollectionSet getCollectionSet(final Scope scope) {
		// The set is fetched only when the helper calls the lambda.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentCollectionSet(), null);
	}
}
