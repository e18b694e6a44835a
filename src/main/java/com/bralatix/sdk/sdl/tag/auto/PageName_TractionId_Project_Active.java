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
public final class PageName_TractionId_Project_Active extends BooleanTag {

	/**
	 * Creates a new tag.
	 * 
	 * @param config  the configuration for the tag (never null).
	 * 
	 */
	public PageName_TractionId_Project_Active(final Configuration config) {
		// The configuration goes to the base tag unchanged. Both the page's id and its project
		// must be non-null for the check to run; otherwise the lambda throws and the default error
		// handling gives false, the same result as an inactive project.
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
		return isTrueWithDefaultErrorHandling(currentScope, () -> currentScope.getCurrent(PageName.class).getTractionId().getProject().isActive(), false);
	}

}
