package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Indicates whether the current item is a synthetic item.
 * <p>
 * Returns {@code false} if there is no current item that is a synthetic item.
 * </p>
 */
public final class Item_Synthetic extends BooleanTag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_Synthetic(final Configuration configuration) {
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
		// The lookup is deferred through the supplier, so any failure in the chain reaches the
		// helper rather than this method. The explicit fallback argument passed here is false.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentItem().isSynthetic(), false);
	}
}
