/*
 * Runs the same loop as PageNameHistory but overrides only the iterator source, so eval walks the
 * journal's page name id history for the resolved page name.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.sdl.Scope;

public class PageNameIdHistory extends PageNameHistory {
	public PageNameIdHistory(Configuration config) {
		super(config);
	}

	
	public PageNameOperationIterator getPageNameOperationIterator(PageName pagename, Journal journal, Scope scope) throws AuthenticationException {
		return journal.getPageNameIdHistory(pagename, scope.getCurrentJournalRequest());
	}

}
