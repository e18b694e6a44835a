/*
 * Resolves a request entry to the set of its review entries, taken from the review set that
 * FullRequestData loads. validateConfiguration returns false for any configuration.
 */
package com.bralatix.ringi.token;

import com.bralatix.ringi.FullRequestData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.token.AssociatedEntryField;

import java.io.PrintWriter;

/**
 * Retrieves the set of reviews associated with a request.
 */

public final class RingiRequestAssociatedReviewsEntryField
	extends AssociatedEntryField {

	public RingiRequestAssociatedReviewsEntryField(Configuration config) {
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
     * Returns the EntrySet for this token.
     */

    @Override
    protected final EntrySet getAssociatedEntries(Entry entry) {
    	// The review set's EntrySet is returned as it is, with no separate empty-case branch here.
    	return FullRequestData.getInstanceForRequest(entry).getReviews().getReviews();
    }
}
