/*
 * Writes the content of the scope's current item through the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Item_Content extends Tag {
	public Item_Content(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// The lookup is deferred into the helper through a lambda.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentItem().getContent());
	}
}
