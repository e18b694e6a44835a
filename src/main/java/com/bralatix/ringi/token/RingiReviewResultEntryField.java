/*
 * Exposes one review's result as an entry field; the abstract parent does the display work and
 * asks this class which results to show.
 */
package com.bralatix.ringi.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.ringi.FullRequestData;
import com.bralatix.ringi.ReviewResult;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;

import java.io.PrintWriter;
import java.util.Collection;

/**
 * Entry field exposing the result of a single Ringi review.
 */
public final class RingiReviewResultEntryField extends
		AbstractRingiReviewResultsEntryField {

	public RingiReviewResultEntryField(Configuration config) {
		super(config);
	}

	/**
	 * Always returns <code>false</code>.
	 */
	public final boolean validateConfiguration(Configuration configuration, PrintWriter errorCollector) {
		return false;
	}

	@Override
	protected final Collection<ReviewResult> getReviewResults(Entry targetRequest) {
		// Finds the request data that owns this review, then takes this review's result from its
		// review set; Guava's ImmutableSet.of throws if that result is null.
		return ImmutableSet.of(FullRequestData
				.getInstanceForReview(targetRequest).getReviews()
				.getResultForReview(targetRequest));
	}
}
