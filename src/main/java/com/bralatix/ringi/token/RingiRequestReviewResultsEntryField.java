/*
 * Supplies the base class with the review results of a request entry, taken from the review set
 * that FullRequestData loads. validateConfiguration returns false for any configuration.
 */
package com.bralatix.ringi.token;

import com.bralatix.ringi.FullRequestData;
import com.bralatix.ringi.ReviewResult;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;

import java.io.PrintWriter;
import java.util.Collection;

/**
 * Retrieves the result(s) from reviews associated with an entry,
 * of ringi_request.
 */

public final class RingiRequestReviewResultsEntryField
	extends AbstractRingiReviewResultsEntryField {

	public RingiRequestReviewResultsEntryField(Configuration config) {
		super(config);
	}

    //////////////////////////////////////////////////////////////////////
    // satisfied
	//////////////////////////////////////////////////////////////////////
                                                                           
    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        return false;
    }

	@Override
	protected final Collection<ReviewResult> getReviewResults(Entry entry) {
    	// If the review set returns a null collection, the base class turns it into an empty value
    	// set.
    	return FullRequestData.getInstanceForRequest(entry).getReviews().getResults();
	}

}
