/*
 * Wraps another EntryFormat for search results. The three item display option lookups are
 * forwarded unchanged to the wrapped format and are final. Mail headers and entry blocks are
 * always included, whatever the request or entry.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;

import java.util.Set;

public class SearchResultEntryFormat extends EntryFormat
{
	private final EntryFormat format;
	
	public SearchResultEntryFormat(final EntryFormat format)
	{
		this.format = format;
	}

	@Override
	public final Set<? extends Item.DisplayOption> getItemDisplayOptions(final CJournalRequest jrequest, final Item item)
	{
		return format.getItemDisplayOptions(jrequest, item);
	}

	@Override
	public final Set<? extends Item.DisplayOption> getItemDisplayOptionsNormal(final CJournalRequest jrequest, final Item item)
	{
		return format.getItemDisplayOptionsNormal(jrequest, item);
	}

	@Override
	public final Set<? extends Item.DisplayOption> getItemDisplayOptionsSearch(final CJournalRequest jrequest, final Item item)
	{
		return format.getItemDisplayOptionsSearch(jrequest, item);
	}
	
	/**
	 * Returns true without looking at either argument; the same holds for includeEntryBlocks.
	 */
	public boolean includeMailHeaders(final CJournalRequest jreq, final Entry entry)
	{
		return true;
	}

	public boolean includeEntryBlocks(final CJournalRequest jreq, final Entry entry)
	{
		return true;
	}
}
