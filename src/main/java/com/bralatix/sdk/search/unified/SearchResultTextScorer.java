package com.bralatix.sdk.search.unified;

/**
 * Convenience interface that provides scoring for object values and their
 * string representations.
 */
public interface SearchResultTextScorer extends TextScorer, SearchResultScorer<Object> {
    
    /**
     * Scores only the candidate text; the result object is ignored.
     */
    @Override public default int getMatchScore(Object result, String candidateText, ScoringScale scale) {
        // The result object is ignored; only the text is scored.
        return getMatchScore(candidateText, scale);
    }
}
