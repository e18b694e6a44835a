package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Indicates whether the current item is a preview.
 * <p>
 * Returns {@code false} if the value cannot be determined.
 * </p>
 */
public final class Item_Preview extends BooleanTag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_Preview(final Configuration configuration) {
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
		// The chain runs inside the supplier, so the helper handles whatever it throws. The last
		// argument, false, is the value passed as the fallback for that case.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentItem().isPreview(), false);
	}
}
