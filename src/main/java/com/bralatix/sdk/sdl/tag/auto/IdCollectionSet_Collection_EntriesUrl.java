/*
 * Writes the entries URL of the collection looked up by the "title" attribute in the current
 * collection set.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class IdCollectionSet_Collection_EntriesUrl extends Tag {
	public IdCollectionSet_Collection_EntriesUrl(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// The scope's current URL generator is passed to getEntriesUrl to build the link.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentCollectionSet().getCollection(getAttributeValue("title", scope, null)).getEntriesUrl(scope.getCurrentUrlGenerator()));
	}
}
