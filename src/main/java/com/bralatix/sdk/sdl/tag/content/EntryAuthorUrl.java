/*
 * Supplies the current entry's author as the user whose URL the inherited UserUrl tag renders.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.UserUrl;

/**
 * User URL tag for the author of the current entry.
 */
public final class EntryAuthorUrl extends UserUrl
{
	public EntryAuthorUrl(Configuration configuration)
	{
		super(configuration);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.tag.UserUrl#getUser(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	public final User getUser(Scope scope)
	{
		final Entry entry = scope.getCurrentEntry();
		// With no current entry, a warning is logged and null is returned, so no user is available
		// to the parent tag.
		if(entry == null)
		{
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		return entry.getAuthor();
	}
}
