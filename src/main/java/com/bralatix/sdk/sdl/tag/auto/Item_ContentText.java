/*
 * Writes the text form of the scope's current item's content via the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Item_ContentText extends Tag {
	public Item_ContentText(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// The lookup runs only when the helper calls the lambda.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentItem().getContentText());
	}
}
