/*
 * Supplies the entries for a related-entries tag by passing the current entry and the local
 * journal request to TomUtil.getProcessIPs and returning the resulting iterator.
 */
package com.bralatix.tom.sdl.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.SimpleCustomEntryRelatedEntries;
import com.bralatix.tom.TomUtil;

/**
 * Lists the process IPs related to the current entry.
 */
public final class EntryIPs extends SimpleCustomEntryRelatedEntries {
	public EntryIPs(Configuration config) {
		super(config);
	}

	@Override
	protected final EntryIterator getRelatedEntryIterator(Scope scope, Entry currentEntry, CJournalRequest localjreq) {
		return TomUtil.getProcessIPs(currentEntry, localjreq);
	}

}
