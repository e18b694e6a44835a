package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Returns the item related snippet.
 */
public final class Item_Snippet extends Tag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_Snippet(final Configuration configuration) {
		super(configuration);
	}

	///
	/// Evaluation
	///

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		// The snippet is passed to the helper as it is, with no String.valueOf. A null snippet
		// therefore stays null instead of becoming the text "null".
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentItem().getSnippet());
	}
}
