package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Tag that evaluates to true if the current page name operation's author is valid.
 *
 * @see com.bralatix.sdk.PageNameOperation#getAuthor()
 * @see com.bralatix.sdk.User#isValid()
 */
public final class PageNameOperation_Author_Valid extends BooleanTag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public PageNameOperation_Author_Valid(Configuration settings)
	{
		super(settings);
	}
	
	//
	// BooleanTag implementation
	// 
	
	@Override
	public final boolean isTrue(final Scope scope)
	{			
		return isTrueWithDefaultErrorHandling(scope,
									() -> {
											// Both lookups run inside the supplier so a failure in
											// either is handled by isTrueWithDefaultErrorHandling.
											PageNameOperation pageNameOperation = scope.getCurrent(PageNameOperation.class);
											User author = pageNameOperation.getAuthor();
											// False is the fallback given to the helper, so an
											// author that cannot be read is not treated as valid.
											return author.isValid();
											},
									false);
	}

}
