package com.bralatix.sdk.search.unified;

/**
 * Interface that allows something to provide a text matching score 
 * for an arbitrary value.
 */
public interface TextScorer {
    
    /**
     * Returns the match score of the specified {@code candidateText}.
     * 
     * @param candidateText the text that will determine the score
     * @param scale whether to use simple or advanced scoring
     * @return the match score
     */
    public int getMatchScore(String candidateText, ScoringScale scale);
}
