package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Tag that writes the display HTML attribute of the current page name operation.
 *
 * @see com.bralatix.sdk.PageNameOperation#getDisplayHtml()
 */
public final class PageNameOperation_DisplayHtml extends Tag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public PageNameOperation_DisplayHtml(Configuration settings)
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
						// The lookup runs inside the supplier so a failure goes to the base
						// class's default error handling.
						PageNameOperation pageNameOperation = scope.getCurrent(PageNameOperation.class);
						// The display HTML is passed on as returned, with no escaping applied
						// here, so its markup reaches the writer as given.
						return pageNameOperation.getDisplayHtml();
					});
	}

}
