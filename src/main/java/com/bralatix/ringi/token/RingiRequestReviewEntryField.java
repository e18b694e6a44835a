/*
 * Resolves a request entry to its review for the one phase set in "review_phase". The result is a
 * one-entry set, or an empty set when that phase has no review. The phase is read once, when the
 * field is built.
 */
package com.bralatix.ringi.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.ringi.FullRequestData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.token.AssociatedEntryField;

import java.io.PrintWriter;

/**
 * Retrieves the review for a specific phase, associated with a request.
 */

public final class RingiRequestReviewEntryField
	extends AssociatedEntryField {

	public RingiRequestReviewEntryField(Configuration config) {
		super(config);
    	// The phase is read without a default here, while validateConfiguration reads the same
    	// property with a -1 default.
    	this.reviewPhase = config.getIntProperty(PROP_NAME_REVIEW_PHASE);
	}


    private static final String PROP_NAME_REVIEW_PHASE = "review_phase";

    /**
     * This phase number is passed to getReview for every entry.
     */
    private volatile int reviewPhase;

    //////////////////////////////////////////////////////////////////////
    // satisfied
	//////////////////////////////////////////////////////////////////////
                                                                           
    @Override
    public final boolean validateConfiguration(Configuration config,
    		PrintWriter errorStream) {
        int phase = config.getIntProperty(PROP_NAME_REVIEW_PHASE,-1);
        // A missing property reads as -1 and, like 0, takes this branch and returns true.
        if (phase < 1) {
        	return true;
        }
        else {
        	// A phase above 6 only prints a notice and still returns false, as 1 to 6 do; for
        	// example 8 prints "Phase 8 may not be valid.".
        	if (phase > 6) {
        		errorStream.println("Phase " + phase + " may not be valid.");
        	}
        	return false;
        }
    }

	/**
     * Returns the EntrySet for this token. An empty set will be returned
     * if no entries are found.
     */

    @Override
    protected final EntrySet getAssociatedEntries(Entry entry) {
    	Entry review = FullRequestData.getInstanceForRequest(entry)
    			.getReviews().getReview(reviewPhase);
    	// No review for the phase gives an empty set built on a new clean journal request from the
    	// context.
    	if (review == null) {
    		return SimpleEntrySet.createEmptyInstance(entry.getContext().createCleanJournalRequest());
    	}
        // A found review is wrapped on the request entry's own journal request.
        return SimpleEntrySet.createInstance(entry.getJournalRequest(),
        		ImmutableSet.of(review));        
     }
    	
}
