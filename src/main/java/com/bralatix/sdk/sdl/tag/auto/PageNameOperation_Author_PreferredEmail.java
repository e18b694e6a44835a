package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Tag that writes the preferred email attribute of the current page name operation's author.
 *
 * @see com.bralatix.sdk.PageNameOperation#getAuthor()
 * @see com.bralatix.sdk.User#getPreferredEmail
 */
public final class PageNameOperation_Author_PreferredEmail extends Tag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public PageNameOperation_Author_PreferredEmail(Configuration settings)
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
						// The preferred email is resolved with the scope's context, so the same
						// author may give different output depending on the scope evaluated.
						return author.getPreferredEmail(scope.getContext());
					});
	}

}
