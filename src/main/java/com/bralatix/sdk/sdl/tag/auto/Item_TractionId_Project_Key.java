package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Returns the related item Traction ID project key.
 * <p>
 * Returns the default value if the related item Traction ID project key is not available or empty.
 * </p>
 */
public final class Item_TractionId_Project_Key extends Tag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_TractionId_Project_Key(final Configuration configuration) {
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
		// The key string is passed through unchanged, so null or empty reaches the helper's
		// non-empty handling. Failures in getProject are raised inside the supplier and go to the
		// helper.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentItem().getTractionId().getProject().getKey());
	}
}
