package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * An automatically generated tag for a property of a {@link PageName} object.
 * 
 * This tag will be available where a <code>PageName</code> object is the current one on the stack.
 * 
 */
public final class PageName_TractionId_Original_Project extends AbstractProjectTag {

	/**
	 * Creates a new tag.
	 * 
	 * @param config  the configuration for the tag (never null).
	 * 
	 */
	public PageName_TractionId_Original_Project(final Configuration config) {
		// The configuration is passed to the base tag unchanged. The project is reached through
		// the page's id and its original; a null at either link throws inside the lambda, and the
		// default error handling then returns null. The base tag receives the cast project, and
		// null means there is none.
		super(config);
	}

	/**
	 * Returns the current Traction project through which the Traction entity should be
	 * accessed.
	 * 
	 * @param currentScope  the current Traction scope (never <code>null</code>).
	 *                      
	 * @return  the project, or <code>null</code> if none.
	 * 
	 */
	protected final Project getProject (final Scope currentScope) {
		
		// return the result of calling the method upon the current object.
		return getObjectWithDefaultErrorHandling(currentScope, () -> currentScope.getCurrent(PageName.class).getTractionId().getOriginal().getProject(), null);
	}

}
