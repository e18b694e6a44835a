package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Returns the item original related Traction ID entry DOM ID.
 * <p>
 * Returns the default value if the value is null or empty.
 * </p>
 */
public final class Item_TractionId_Original_DomId extends Tag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_TractionId_Original_DomId(final Configuration configuration) {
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
		// The DOM ID is read from the original Traction ID. It is passed unconverted, so null
		// reaches the helper as null, and failures in the chain surface inside the supplier.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentItem().getTractionId().getOriginal().getDomId());
	}
}
