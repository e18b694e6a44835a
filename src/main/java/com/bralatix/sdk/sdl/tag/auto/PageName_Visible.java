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
public final class PageName_Visible extends BooleanTag {

	/**
	 * Creates a new tag.
	 * 
	 * @param config  the configuration for the tag (never null).
	 * 
	 */
	public PageName_Visible(final Configuration config) {
		// The configuration is passed to the base tag unchanged, and no state is kept here.
		// Visibility is read from the PageName current on the scope; any failure in reading it
		// gives false through the default error handling, the same result as a page that is not
		// visible.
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
		return isTrueWithDefaultErrorHandling(currentScope, () -> currentScope.getCurrent(PageName.class).isVisible(), false);
	}

}
