/*
 * Holds one phase of a review: the review entry, its phase number, its result and its reviewer
 * set, all in final fields. Identity rests on the entry alone, because equality and hashing ignore
 * phase, result and reviewers. A null entry marks a phase whose review has not been written yet,
 * and both isComplete and getAuthor test for it.
 */
package com.bralatix.ringi;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CollectionUserSet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;

import java.util.Objects;

public final class ReviewDetails {

    public static final ReviewDetails createInstance(Entry review, int phase, ReviewResult result, UserSet reviewers) { 
        return new ReviewDetails(review, phase, result, reviewers);
    }

    public static final ReviewDetails createInstanceForNoRequest(Entry review, ReviewResult result) { 
        // With no request there is a single phase, numbered 1, and the review's own author is its
        // only reviewer; review must be non-null because getAuthor is called on it.
        return new ReviewDetails(review, 1, result, CollectionUserSet.getUserSet(ImmutableSet.of(review.getAuthor()))); 
    }

    private final Entry reviewEntry;
    private final int phase;
    private final ReviewResult result;
    private final UserSet reviewers;

    private ReviewDetails(Entry reviewEntry, int phase, ReviewResult result, UserSet reviewers) {
        this.reviewEntry = reviewEntry;
        this.phase = phase;
        this.result = result;
        this.reviewers = reviewers;
    }

    @Override
    public final boolean equals(Object other) { 
        if (!(other instanceof ReviewDetails)) { 
            return false;
        }
        ReviewDetails otherDetails = (ReviewDetails) other;
        // Two pending details, whose entries are both null, compare equal even when their phases
        // differ.
        if (Objects.equals(this.reviewEntry, otherDetails.reviewEntry)) { 
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() { 
        return Objects.hash(reviewEntry);
    }
    
    @Override
    public final String toString() { 
        return this.getClass().getSimpleName() + " for " + reviewEntry;
    }

    public final int getPhase() {
        return phase;
    }

    public final boolean isComplete() { 
        if (reviewEntry == null) { 
            return false;
        }
        return true;
    }

    public final ReviewResult getResult() {
        return result;
    }

    public final User getAuthor() { 
        if (reviewEntry == null) { 
            return null;
        }
        return this.reviewEntry.getAuthor();
    }

    public final Entry getEntry() {
        return reviewEntry;
    }

    public final UserSet getReviewers() {
        return reviewers;
    }

}
