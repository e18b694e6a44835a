package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Returns the item related Traction ID name.
 * <p>
 * Returns the default value if the value is null or empty.
 * </p>
 */
public final class Item_TractionId_Name extends Tag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_TractionId_Name(final Configuration configuration) {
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
		// The name string is passed through unchanged, so a null or empty name reaches the
		// helper's non-empty handling as it is. Whatever the chain throws is raised inside the
		// supplier.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentItem().getTractionId().getName());
	}
}
