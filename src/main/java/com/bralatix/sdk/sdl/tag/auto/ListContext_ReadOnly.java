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
public final class ListContext_ReadOnly extends BooleanTag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public ListContext_ReadOnly(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isTrue(Scope scope){
		// Read-only status depends on the scope's context as well as the current ListContext.
		// false is the fallback passed, so a failed lookup can read as writable.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(ListContext.class).isReadOnly(scope.getContext()), false);
	}
}
