package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * An automatically generated tag for a property of a {@link PageName} object.
 * 
 * This tag will be available where a <code>PageName</code> object is the current one on the stack.
 * 
 */
public final class PageName_Published extends BooleanTag {

	/**
	 * Creates a new tag.
	 * 
	 * @param config  the configuration for the tag (never null).
	 * 
	 */
	public PageName_Published(final Configuration config) {
		// The configuration is handed unchanged to the base tag, which owns it; this class keeps
		// no state of its own, so one instance can serve every evaluation. The value is read from
		// the PageName current on the scope, and false is the fallback passed to the error
		// handling.
		super(config);
	}

	/**
	 * Returns <code>true</code> if this tag evaluates as {@link #isTrue(Scope) true} in this
	 * scope.
	 *
	 * @param currentScope  the current scope (never <code>null</code>).
	 * @return  <code>true</code> if this tag evaluates to true.
	 *
	 */
	@Override
	public final boolean isTrue(final Scope currentScope) {
		
		// return the result of calling the method on the current object.
		return isTrueWithDefaultErrorHandling(currentScope, () -> currentScope.getCurrent(PageName.class).isPublished(), false);
	}

}
