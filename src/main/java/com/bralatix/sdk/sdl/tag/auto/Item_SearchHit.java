package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Indicates whether the current item is a search hit.
 * <p>
 * Returns {@code false} if there is no current item that is a search hit.
 * </p>
 */
public final class Item_SearchHit extends BooleanTag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_SearchHit(final Configuration configuration) {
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
		// Evaluation is deferred to the helper through the supplier, so whatever the chain throws
		// goes to the helper. The helper receives false as the fallback result in that case.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentItem().isSearchHit(), false);
	}
}
