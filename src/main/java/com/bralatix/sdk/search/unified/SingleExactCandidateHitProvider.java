package com.bralatix.sdk.search.unified;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;

import java.util.Collection;
import java.util.function.Function;

/**
 * A convenience class for providing up to a single exact match among an
 * arbitrary list of candidates.
 * 
 * @param <T> the candidate type
 */
public abstract class SingleExactCandidateHitProvider<T> implements Function<T, Collection<CandidateHit<T>>> {
    protected final Context context;
    protected final String text;
    
    /**
     * Constructs a provider that may produce a maximum of one
     * exact single hit per candidate.
     * 
     * @param context
     * @param text
     */
    public SingleExactCandidateHitProvider(Context context, String text) {
        // The text is stored as given; matching against it is left to getExactMatch.
        this.context = context;
        this.text = text;
    }

    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final Collection<CandidateHit<T>> apply(T candidate) {
        CandidateHit<T> exactMatch = getExactMatch(candidate);
        // Returns an immutable list of zero or one hit, never null, so callers can iterate without
        // a null check.
        return exactMatch == null ? ImmutableList.of() : ImmutableList.of(exactMatch);
    }
    
    /**
     * Returns a hit if {@code candidate} is an
     * exact match for the search text, null otherwise.
     * 
     * @param candidate
     * @return the exact hit, or null
     */
    protected abstract CandidateHit<T> getExactMatch(T candidate);
}
