package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Indicates whether the current item is a title.
 * <p>
 * Returns {@code false} if there is no current item that is a title.
 * </p>
 */
public final class Item_Title extends BooleanTag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_Title(final Configuration configuration) {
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
		// The chain is evaluated lazily by the helper, so whatever it throws is handled there.
		// False is supplied as the fallback result the helper receives for that case.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentItem().isTitle(), false);
	}
}
