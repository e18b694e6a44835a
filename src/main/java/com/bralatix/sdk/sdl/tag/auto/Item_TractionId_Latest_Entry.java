package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Returns the item related Traction ID entry ID for the latest version.
 */
public final class Item_TractionId_Latest_Entry extends Tag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_TractionId_Latest_Entry(final Configuration configuration) {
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
		// The entry is read from the latest version, which is looked up through the scope context.
		// String.valueOf prints a null object entry as the text "null".
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentItem().getTractionId().getLatest(scope.getContext()).getEntry()));
	}
}
