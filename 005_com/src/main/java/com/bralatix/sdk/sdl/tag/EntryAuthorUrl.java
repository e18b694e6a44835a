package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

/**
 * Generate the URL for the author of the current entry.
 */
public class EntryAuthorUrl extends UserUrl
{
	public EntryAuthorUrl(Configuration config)
	{
		super(config);
	}

	public User getUser(Scope scope)
	{
		// A null user here means there is no current entry.
		return ( scope.getCurrentEntry() != null ) ? scope.getCurrentEntry().getAuthor() : null;
	}
}
