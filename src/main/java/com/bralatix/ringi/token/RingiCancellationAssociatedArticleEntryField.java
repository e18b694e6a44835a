/*
 * Resolves a cancellation entry to its article through FullRequestData. The result is a set that
 * holds that one article entry, or an empty set when no article exists. validateConfiguration
 * returns false for any configuration.
 */
package com.bralatix.ringi.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.ringi.ArticleDetails;
import com.bralatix.ringi.FullRequestData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.token.AssociatedEntryField;

import java.io.PrintWriter;

/**
 * Retrieves the article associated with a cancellation.
 */

public final class RingiCancellationAssociatedArticleEntryField
	extends AssociatedEntryField {

	public RingiCancellationAssociatedArticleEntryField(Configuration config) {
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
    	ArticleDetails article = FullRequestData.getInstanceForCancellation(entry).getArticle();
    	// getEntry is called only after exists() confirms that there is an article.
    	if (article.exists()) {
            // The one-entry set is built on the cancellation entry's own journal request.
            return SimpleEntrySet.createInstance(entry.getJournalRequest(),
            		ImmutableSet.of(article.getEntry())); 
    	}
    	else {
    		// The empty set is built on a new clean journal request from the entry's context.
    		return SimpleEntrySet.createEmptyInstance(entry.getContext().createCleanJournalRequest());
    	}
    }
}
