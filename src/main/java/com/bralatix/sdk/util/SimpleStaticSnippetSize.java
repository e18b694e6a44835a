/*
 * Fixed-value SnippetSize: the getters return the three limits given to the constructor unchanged.
 */
package com.bralatix.sdk.util;

public final class SimpleStaticSnippetSize implements SnippetSize {
    private final int maxResultLength;
    private final int maxAdjacentWords;
    private final int maxBetweenWords;

    /**
     * No range check is done, so zero or negative limits pass straight through to whatever reads
     * them.
     */
    public SimpleStaticSnippetSize(int maxResultLength, int maxAdjacentWords, int maxBetweenWords) {
        
        this.maxResultLength = maxResultLength;
        this.maxAdjacentWords = maxAdjacentWords;
        this.maxBetweenWords = maxBetweenWords;
    }
    
    @Override public final int getMaxResultLength() { return maxResultLength; }
    @Override public final int getMaxAdjacentWords() { return maxAdjacentWords; }
    @Override public final int getMaxBetweenWords() { return maxBetweenWords; }
    
}
