package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;

/**
 * Iterate over the users in the contributor list of the current entry.
 * If there is no current entry, the user set is empty.
 */
public final class EntryContributors extends UsersTag
{
	public EntryContributors(Configuration config)
	{
		super(config);
	}

	@Override
	protected final UserSet getUserSet(Scope scope)
	{
		Entry currentEntry = scope.getCurrentEntry();
		if (currentEntry == null) {
			// The shared empty set stands in for null, so callers always get a user set.
			return AbstractUserSet.EMPTY;
		}
		return currentEntry.getContributors();
	}
	
}
