package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.OnThisPageEntry;

import java.io.PrintWriter;

/**
 * Tag that writes the description attribute of the current on-this-page entry.
 *
 * @see com.bralatix.sdk.view.OnThisPageEntry#getDescription
 */
public final class OnThisPageEntry_Description extends Tag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public OnThisPageEntry_Description(Configuration settings)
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
						// The lookup sits inside the supplier so a failure goes to the base
						// class's default error handling.
						OnThisPageEntry onThisPageEntry = scope.getCurrent(OnThisPageEntry.class);
						// The description depends on the scope's current journal request, so the
						// same entry can give different text per request.
						return onThisPageEntry.getDescription(scope.getCurrentJournalRequest());
					});
	}

}
