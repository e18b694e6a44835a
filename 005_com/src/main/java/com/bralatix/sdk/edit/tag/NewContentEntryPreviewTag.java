/*
 * Hands the new content entry held in scope to the preview process and produces its preview entry.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

/**
 * <p>Generates a preview of the current new content entry.</p>
 */

public class NewContentEntryPreviewTag
	extends PreviewEntryTag<NewContentEntry>
{	
	//---------------------
	// Protected/private interface
	//---------------------

	@Override protected NewContentEntry setup(Scope scope)
		throws IOException, AuthenticationException
	{
		NewContentEntry entry = scope.getCurrent(NewContentEntry.class);
		
		// Without a new content entry in scope no preview can be built, so a
		// MissingObjectException is thrown instead of passing null on.
		if(entry == null)
			throw new MissingObjectException("No new entry is available to set up a preview.");
		else
			return entry;
	}
	
	@Override protected Entry getPreview(Scope scope, NewContentEntry entry)
		throws IOException, AuthenticationException
	{
		// The preview is built against the scope's current journal request.
		return entry.getPreview(scope.getCurrentJournalRequest());
	}
	
}
