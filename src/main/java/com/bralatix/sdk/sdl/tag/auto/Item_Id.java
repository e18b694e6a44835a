/*
 * Writes the id of the scope's current item as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Item_Id extends Tag {
	public Item_Id(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// String.valueOf converts the id, so an id of 42 is written as "42".
		writeNonEmptyWithDefaultErrorHandling(scope, out,
				() -> String.valueOf(scope.getCurrentItem().getId()));
	}
}
