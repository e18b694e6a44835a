package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Returns the related item Traction ID project name.
 * <p>
 * Returns the default value if the related item Traction ID project name is not available or empty.
 * </p>
 */
public final class Item_TractionId_Project_Name extends Tag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_TractionId_Project_Name(final Configuration configuration) {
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
		// The project name is passed unconverted, so null or empty reaches the helper's non-empty
		// handling as it is. The whole chain runs only when the helper invokes the supplier.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentItem().getTractionId().getProject().getName());
	}
}
