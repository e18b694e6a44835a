package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Returns the item relative number.
 */
public final class Item_Number extends Tag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_Number(final Configuration configuration) {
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
		// The value is built inside the supplier, so the chain runs only when the helper calls it.
		// String.valueOf turns a null number into the text "null", not an empty value.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentItem().getNumber()));
	}
}
