/*
 * Writes the title of the collection in the current collection set that is looked up by the tag's
 * "title" attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class IdCollectionSet_Collection_Title extends Tag {
	public IdCollectionSet_Collection_Title(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// The attribute value serves only as the lookup key; the written title comes from the
		// collection.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentCollectionSet().getCollection(getAttributeValue("title", scope, null)).getTitle());
	}
}
