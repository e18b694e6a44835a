/*
 * Counts the comments in an entry's comment thread. The base class's proxy handling stays on, so a
 * proxy entry's value is the sum over its proxy entries.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;

import java.io.PrintWriter;

public final class EntryCommentCountEntryField extends EntryAssociatedQuantityEntryField {
	@Override
	public boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) {
		// no config to validate, unrecognized properties are ignored
		return false;		
	}	
	
	@Override
	protected final int getCountForEntry(final Entry entry) {
		return entry.getCommentThread().getCount();
	}
}
