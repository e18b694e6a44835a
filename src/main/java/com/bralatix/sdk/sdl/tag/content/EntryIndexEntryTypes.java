package com.bralatix.sdk.sdl.tag.content;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;

/**
 * Description:
 * <pre>
 * Fetches entry types that are part of the current entry index
 * to help populate an index filter.
 * 
 * WARNING:  this tag should only be used to iterate through members
 * of an index, NOT the full list of members of a given tab.  Full
 * lists can become complex and un-managable when they contain more
 * than just the indexes of the default tab.

 * Parent Tags:
 * 	
 * 	None
 * 
 * Child Tags:
 * 
 * Tag Classes:
 * 	IterationTag
 * 	Tag
 * 	
 * Used In:
 * 	TagContainer
 * 
 * Example(s):
 *      <@ definedEfls @>
 *          <@ label /@> <@ entryTypeIndexCheckbox /@>
 *          <br />
 * 		<@ /definedEfls >
 * 
 * </pre>
 * 
 */
public final class EntryIndexEntryTypes
                extends EntryTypeFilters

{
	
	
	
	public EntryIndexEntryTypes( final Configuration config )
	{
		super(config);
	}
	
	
	
	
	
	/**
	 * Copies the claiming index types into an immutable list, so the caller cannot change the
	 * entry's own collection.
	 */
	protected final List<IndexEntryType> getIndexEntryTypes( final Scope scope )
	{
		final Entry entry = scope.getCurrentEntry();
		
		if (entry == null)
		{
			this.logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		
		return ImmutableList.copyOf( entry.getClaimingIndexEntryTypes() );
	}

}
