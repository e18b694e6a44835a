/*
 * Writes the URL of the collection found by the "title" attribute in the current collection set.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class IdCollectionSet_Collection_Url extends Tag {
	public IdCollectionSet_Collection_Url(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// getUrl receives the scope's current URL generator, while the lookup itself needs only
		// the attribute.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentCollectionSet().getCollection(getAttributeValue("title", scope, null)).getUrl(scope.getCurrentUrlGenerator()));
	}
}
