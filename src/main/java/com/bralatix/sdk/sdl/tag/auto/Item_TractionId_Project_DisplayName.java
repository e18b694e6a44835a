package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Returns the related item Traction ID project display name.
 * <p>
 * Returns the default value if the related item Traction ID project display name is not available or empty.
 * </p>
 */
public final class Item_TractionId_Project_DisplayName extends Tag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_TractionId_Project_DisplayName(final Configuration configuration) {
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
		// The display name is passed unconverted, so a null or empty value reaches the helper's
		// non-empty handling as it is. A missing project throws inside the supplier and reaches
		// the helper.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentItem().getTractionId().getProject().getDisplayName());
	}
}
