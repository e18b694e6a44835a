package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Tag that writes the URL attribute of the current page name operation's author.
 *
 * @see com.bralatix.sdk.PageNameOperation#getAuthor()
 * @see com.bralatix.sdk.User#getUrl
 */
public final class PageNameOperation_Author_Url extends Tag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public PageNameOperation_Author_Url(Configuration settings)
	{
		super(settings);
	}
	
	//
	// Tag implementation
	//
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void eval(final Scope scope, final PrintWriter out)
	{			
		writeNonEmptyWithDefaultErrorHandling(scope,
				out,
				() -> {
						// Both lookups run inside the supplier so a failure in either goes to the
						// default error handling.
						PageNameOperation pageNameOperation = scope.getCurrent(PageNameOperation.class);
						User author = pageNameOperation.getAuthor();
						// The URL is built with the scope's current URL generator, so the same
						// author can give a different URL per scope.
						return author.getUrl(scope.getCurrentUrlGenerator());
					});
	}

}
