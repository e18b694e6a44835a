package com.bralatix.sdk.search.unified;

/**
 * Interface that allows something to provide a text matching score 
 * for a specified result object.  Inherit {@code TextScorer} if you
 * need to score some arbitrary {@code String} and ignore the object.
 */
public interface SearchResultScorer<T> {
    
    /**
     * Returns the match score of the specified {@code candidateText}.
     * 
     * @param result the object being scored
     * @param candidateText the text representation from {@code result}
     *      that will determine the score
     * @param scale whether to use simple or advanced scoring
     * @return the match score
     */
    public int getMatchScore(T result, String candidateText, ScoringScale scale);
}
