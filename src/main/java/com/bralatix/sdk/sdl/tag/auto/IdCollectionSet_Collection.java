/*
 * Supplies the AbstractCIdCollectionTag base with the collection from the current collection set
 * that is looked up by the tag's "title" attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractCIdCollectionTag;

public final class IdCollectionSet_Collection extends AbstractCIdCollectionTag {
	public IdCollectionSet_Collection(final Configuration configuration) {
		super(configuration);
	}

	protected final CIdCollection getCollection(final Scope scope) {
		// The title attribute is read with the current scope and handed straight to getCollection
		// inside the lambda.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentCollectionSet().getCollection(getAttributeValue("title", scope, null)), null);
	}
}
