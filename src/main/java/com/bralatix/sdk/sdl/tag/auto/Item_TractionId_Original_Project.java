package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * Returns the related item original Traction ID project.
 */
public final class Item_TractionId_Original_Project extends AbstractProjectTag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_TractionId_Original_Project(final Configuration configuration) {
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
		// Null is the explicit fallback, so getProject can return null. The project is read from
		// the original Traction ID inside the supplier, and the helper receives what it throws.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentItem().getTractionId().getOriginal().getProject(), null);
	}
}
