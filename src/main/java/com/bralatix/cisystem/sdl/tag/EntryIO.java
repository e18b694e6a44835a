/*
 * A conditional tag that moves the scope to the IO of the current entry. It resolves the IO id
 * with IOIPUtil.getIOId, loads that entry through the journal and makes it the current entry.
 */
package com.bralatix.cisystem.sdl.tag;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

public final class EntryIO extends RelatedEntryTag
{

	public EntryIO(final Configuration config)
	{
		super(config);
	}

	@Override
	public final boolean isTrue(final Scope scope)
	{
		TractionId ioId = IOIPUtil.getIOId(scope.getCurrentEntry(), scope.getCurrentJournalRequest());
		if (ioId == null)
			return false;
		
		try
		{
			// With no id, or on a failed load, it returns false and leaves the current entry
			// unchanged.
			scope.setCurrentEntry(scope.getContext().getJournal().getEntry(ioId, getJournalRequest(scope)));
			return true;
		}
		catch (final AuthenticationException | JournalException e)
		{
			Debug.logWarning(e, "Failed to load " + ioId + ".");
			return false;
		}
		
	}

}
