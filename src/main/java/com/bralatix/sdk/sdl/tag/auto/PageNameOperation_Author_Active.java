package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Tag that evaluates to true if the current page name operation's author is active.
 *
 * @see com.bralatix.sdk.PageNameOperation#getAuthor()
 * @see com.bralatix.sdk.User#isActive()
 */
public final class PageNameOperation_Author_Active extends BooleanTag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public PageNameOperation_Author_Active(Configuration settings)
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
											// Both the operation lookup and the author are read
											// inside the supplier so a failure in either goes to
											// the default error handling.
											PageNameOperation pageNameOperation = scope.getCurrent(PageNameOperation.class);
											User author = pageNameOperation.getAuthor();
											// False is the fallback given to the helper, so an
											// author whose state cannot be read is not treated as
											// active.
											return author.isActive();
											},
									false);
	}

}
