package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.OnThisPageEntry;

import java.io.PrintWriter;

/**
 * Tag that writes the label display name of the current on-this-page entry.
 *
 * @see com.bralatix.sdk.view.OnThisPageEntry#getLabelDisplayName
 */
public final class OnThisPageEntry_LabelDisplayName extends Tag
{
	/**
	 * Construct a new instance of the tag.
	 * 
	 * @param settings Website settings.
	 * @see com.bralatix.sdk.Configuration
	 */
	public OnThisPageEntry_LabelDisplayName(Configuration settings)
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
						// The label display name is resolved against the scope's current journal
						// request, so output can differ per request.
						return onThisPageEntry.getLabelDisplayName(scope.getCurrentJournalRequest());
					});
	}

}
