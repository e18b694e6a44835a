package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Tag that writes the handle attribute of the current page name operation's author.
 *
 * @see com.bralatix.sdk.PageNameOperation#getAuthor()
 * @see com.bralatix.sdk.User#getHandle()
 */
public final class PageNameOperation_Author_Handle extends Tag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public PageNameOperation_Author_Handle(Configuration settings)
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
						// base class's default error handling.
						PageNameOperation pageNameOperation = scope.getCurrent(PageNameOperation.class);
						User author = pageNameOperation.getAuthor();
						// The handle is returned unchanged; whether an empty value is written is
						// decided by writeNonEmptyWithDefaultErrorHandling.
						return author.getHandle();
					});
	}

}
