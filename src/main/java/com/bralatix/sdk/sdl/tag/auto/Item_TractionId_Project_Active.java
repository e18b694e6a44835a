package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Indicates whether the related item Traction ID project is active.
 * <p>
 * Returns {@code false} if the related item Traction ID project is not found.
 * </p>
 */
public final class Item_TractionId_Project_Active extends BooleanTag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_TractionId_Project_Active(final Configuration configuration) {
		super(configuration);
	}

	///
	/// Evaluation
	///

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isTrue(final Scope scope) {
		// A missing project makes the chain throw inside the supplier, and the helper receives
		// false as the fallback. Reading isActive on its own cannot return a missing-project
		// result.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentItem().getTractionId().getProject().isActive(), false);
	}
}
