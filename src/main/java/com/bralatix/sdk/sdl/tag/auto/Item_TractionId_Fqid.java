package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Returns the item related Traction ID fully-qualified ID.
 */
public final class Item_TractionId_Fqid extends Tag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_TractionId_Fqid(final Configuration configuration) {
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
		// The fully-qualified ID goes through String.valueOf, so a null value becomes the text
		// "null". Each step of the chain runs only when the helper invokes the supplier.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentItem().getTractionId().getFqid()));
	}
}
