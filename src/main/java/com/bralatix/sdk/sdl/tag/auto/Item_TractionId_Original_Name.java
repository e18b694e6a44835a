package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Returns the item original related Traction ID name.
 * <p>
 * Returns the default value if the value is null or empty.
 * </p>
 */
public final class Item_TractionId_Original_Name extends Tag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_TractionId_Original_Name(final Configuration configuration) {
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
		// The name is read from the original Traction ID and passed unconverted. A null name
		// therefore reaches the helper's non-empty handling as null, and the chain runs lazily.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentItem().getTractionId().getOriginal().getName());
	}
}
