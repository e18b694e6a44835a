package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

/**
 * User tag for the current page name operation's author.
 *
 * @see com.bralatix.sdk.PageNameOperation#getAuthor()
 */
public final class PageNameOperation_Author extends AbstractUserTag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public PageNameOperation_Author(Configuration settings)
	{
		super(settings);
	}
	
	//
	// AbstractUserTag implementation
	//
	
	@Override
	protected final User getUser(final Scope scope) 
	{
		// The null fallback is the user AbstractUserTag
		// gets when the author cannot be read.
		return getObjectWithDefaultErrorHandling(scope,
														() -> {
																// The lookup runs inside the supplier so a failure
																// in it goes to the default error handling.
																PageNameOperation pageNameOperation = scope.getCurrent(PageNameOperation.class);
																return pageNameOperation.getAuthor();
															},
														null); 
	}
}
