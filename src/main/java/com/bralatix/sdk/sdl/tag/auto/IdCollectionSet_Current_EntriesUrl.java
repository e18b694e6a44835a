/*
 * Writes the entries URL of the current collection in the scope's current collection set.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class IdCollectionSet_Current_EntriesUrl extends Tag {
	public IdCollectionSet_Current_EntriesUrl(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// getEntriesUrl is given the scope's current URL generator.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentCollectionSet().getCurrent().getEntriesUrl(scope.getCurrentUrlGenerator()));
	}
}
