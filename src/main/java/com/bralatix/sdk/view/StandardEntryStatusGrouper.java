/*
 * Puts every completed entry into one "complete" group. Open entries and all scope changes are
 * passed to the wrapped grouper, so it decides the remaining groups.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.GroupedEntryIterator;
import com.bralatix.sdk.sdl.Scope;

public class StandardEntryStatusGrouper extends AbstractEntryGrouper
{
	private static final EntryGroup completedEntryGroup()
	{
		// Builds a new group object on each call, with the key "complete" and a localized heading.
		return new SimpleEntryGroup( "complete", i18n.core( "entry_completion_status_complete_heading" ) );
	}

	private final EntryGrouper openEntryGrouper;

	public StandardEntryStatusGrouper( EntryGrouper openEntryGrouper )
	{
		this.openEntryGrouper = openEntryGrouper;
	}

	@Override
	public final EntryGroup getEntryGroup( Entry entry, GroupedEntryIterator iter )
	{
		if ( entry.isComplete() )
		{
			return completedEntryGroup();
		}
		return openEntryGrouper.getEntryGroup( entry, iter );
	}

	@Override
	public void modifyScopeForCurrentIteration( Scope scope, GroupedEntry groupedEntry )
	{
		// Passes scope changes to the open grouper even when the current entry is complete.
		openEntryGrouper.modifyScopeForCurrentIteration( scope, groupedEntry );
	}
}
