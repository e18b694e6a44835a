package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>
 * This file is auto-generated do not modify the file directly.
 * </p>
 */
public final class ListContext_Ordered extends BooleanTag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public ListContext_Ordered(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isTrue(Scope scope){
		// The ordered check is made against the scope's context and the current ListContext. false
		// is the fallback passed to the helper when that evaluation fails.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(ListContext.class).isOrdered(scope.getContext()), false);
	}
}
