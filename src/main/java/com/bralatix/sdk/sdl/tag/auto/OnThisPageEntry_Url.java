package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.OnThisPageEntry;

import java.io.PrintWriter;

/**
 * Tag that writes the URL of the current on-this-page entry.
 *
 * @see com.bralatix.sdk.view.OnThisPageEntry#getUrl
 */
public final class OnThisPageEntry_Url extends Tag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public OnThisPageEntry_Url(Configuration settings)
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
						OnThisPageEntry onThisPageEntry = scope.getCurrent(OnThisPageEntry.class);
						// The URL is built with the scope's current URL generator, so the same
						// entry can give a different URL per scope.
						return onThisPageEntry.getUrl(scope.getCurrentUrlGenerator());
					});
	}

}
