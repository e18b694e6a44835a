package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * Returns the related item Traction ID project.
 */
public final class Item_TractionId_Project extends AbstractProjectTag {
	/**
	 * Constructor
	 *
	 * @param configuration the configuration this tag belongs to
	 */
	public Item_TractionId_Project(final Configuration configuration) {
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
		// The project lookup falls back to null, so whatever uses getProject must handle a missing
		// project. Exceptions thrown in the chain are left to the helper.
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentItem().getTractionId().getProject(), null);
	}
}
