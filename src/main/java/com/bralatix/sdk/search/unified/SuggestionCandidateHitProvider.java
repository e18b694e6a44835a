package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Context;

import java.util.Collection;
import java.util.function.Function;

/**
 * A convenience class for synthesizing search results from an 
 * arbitrary list of candidates.
 * 
 * @param <T> the candidate type
 */
public abstract class SuggestionCandidateHitProvider<T> implements Function<T, Collection<CandidateHit<T>>> {
    protected final Context context;
    /**
     * The simple and advanced scorers are kept apart so subclasses can choose per ScoringScale;
     * either may be the same instance.
     */
    protected final SearchResultScorer<? super T> simpleScorer;
    protected final SearchResultScorer<? super T> advScorer;
    
    /**
     * Constructs a provider that may produce multiple
     * hits per candidate.
     * 
     * @param context
     * @param simpleScorer
     * @param advScorer
     */
    public SuggestionCandidateHitProvider(Context context, SearchResultScorer<? super T> simpleScorer, SearchResultScorer<? super T> advScorer) {
        // Values are stored as given, without null checks.
        this.context = context;
        this.simpleScorer = simpleScorer;
        this.advScorer = advScorer;
    }
}
