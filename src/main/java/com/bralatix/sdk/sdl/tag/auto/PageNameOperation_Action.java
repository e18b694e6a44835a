package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Tag that writes the action attribute of the current page name operation.
 *
 * @see com.bralatix.sdk.PageNameOperation#getAction()
 */
public final class PageNameOperation_Action extends Tag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public PageNameOperation_Action(Configuration settings)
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
						// The lookup sits inside the supplier so a failure goes to the default
						// error handling.
						PageNameOperation pageNameOperation = scope.getCurrent(PageNameOperation.class);
						// The action is returned unchanged; whether an empty value is written is
						// decided by writeNonEmptyWithDefaultErrorHandling.
						return pageNameOperation.getAction();
					});
	}

}
