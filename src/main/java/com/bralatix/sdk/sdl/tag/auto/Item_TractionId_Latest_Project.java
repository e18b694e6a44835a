package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * Returns the related item Traction ID project for the latest version.
 */
public final class Item_TractionId_Latest_Project extends AbstractProjectTag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_TractionId_Latest_Project(final Configuration configuration) {
		super(configuration);
	}

	///
	/// Other methods
	///

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final Project getProject(final Scope scope) {
		// Null is the explicit fallback for the project lookup, so callers of getProject must
		// accept null. The latest version is resolved with the scope context inside the supplier.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentItem().getTractionId().getLatest(scope.getContext()).getProject(), null);
	}
}
