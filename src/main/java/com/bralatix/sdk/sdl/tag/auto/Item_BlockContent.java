/*
 * Writes the block content of the scope's current item through the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Item_BlockContent extends Tag {
	public Item_BlockContent(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// The item lookup runs inside the lambda that the helper invokes.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentItem().getBlockContent());
	}
}
