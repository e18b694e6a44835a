/*
 * Writes the HTML text form of the scope's current item's content.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Item_ContentHtmlText extends Tag {
	public Item_ContentHtmlText(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// The chain is evaluated only when the helper invokes the lambda.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentItem().getContentHtmlText());
	}
}
