/*
 * Resolves an article entry to its request through FullRequestData. The result is a set that holds
 * that one request entry, or an empty set when the article has no existing request.
 * validateConfiguration returns false for any configuration.
 */
package com.bralatix.ringi.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.ringi.FullRequestData;
import com.bralatix.ringi.RequestDetails;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.token.AssociatedEntryField;

import java.io.PrintWriter;

/**
 * Retrieves the request associated with an article.
 */

public final class RingiArticleAssociatedRequestEntryField
	extends AssociatedEntryField {

	public RingiArticleAssociatedRequestEntryField(Configuration config) {
		super(config);
	}

    //////////////////////////////////////////////////////////////////////
    // satisfied
	//////////////////////////////////////////////////////////////////////
                                                                           
    @Override
    public final boolean validateConfiguration(Configuration config,
    		PrintWriter errorStream) {
    	return false;
    }

	/**
     * Returns the EntrySet for this token. An empty set will be returned
     * if no entries are found.
     */

    @Override
    protected final EntrySet getAssociatedEntries(Entry entry) {
    	RequestDetails request = FullRequestData.getInstanceForArticle(entry).getRequest();
    	// getEntry is called only after exists() confirms that there is a request.
    	if (request.exists()) {
            // The one-entry set is built on the article entry's own journal request.
            return SimpleEntrySet.createInstance(entry.getJournalRequest(),
            		ImmutableSet.of(request.getEntry())); 
    	}
    	else {
    		// The empty set is built on a new clean journal request from the entry's context.
    		return SimpleEntrySet.createEmptyInstance(entry.getContext().createCleanJournalRequest());
    	}
    }
}
