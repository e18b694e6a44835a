package com.bralatix.sdk.search.unified;

import java.util.Objects;

/**
 * Simple immutable {@link ContentSearchSuggestion}.
 */
public final class SimpleContentSearchSuggestion implements ContentSearchSuggestion {
    private final String suggestedQueryText;
    private final String prefix;
    private final String suffix;
    private final int score;
    
    /**
     * Constructs a suggestion for use in the UI 
     * based on the specified values.
     * 
     * @param suggestedQueryText
     * @param prefix 
     * @param suffix
     * @param score
     */
    public SimpleContentSearchSuggestion(String suggestedQueryText, String prefix, String suffix, int score) {
        this.suggestedQueryText = suggestedQueryText;
        this.prefix = prefix;
        this.suffix = suffix;
        this.score = score;
    }
    
    @Override
    public final String toString() {
        // The score is not part of the string form.
        return getClass().getName() + "[" + prefix + " / " + suggestedQueryText + 
            " / " + suffix + "]";
    }
    
    @Override
    public final boolean equals(Object other) {
        // Any ContentSearchSuggestion with the same four values is equal, not just this class. The
        // other implementation must use the same rule and hash for the two to stay symmetric.
        if (other instanceof ContentSearchSuggestion) {
            ContentSearchSuggestion ob = (ContentSearchSuggestion)other; 
            
            return Objects.equals(suggestedQueryText, ob.getSuggestedQueryText()) &&
                   Objects.equals(prefix, ob.getPrefixText()) &&
                   Objects.equals(suffix, ob.getSuffixText()) &&
                   Objects.equals(score, ob.getScore());
        }
        else {
            return false;
        }
    }
    
    @Override
    public final int hashCode() {
        // Uses the same four fields as equals, so equal instances hash alike.
        return Objects.hash(suggestedQueryText, prefix, suffix, score);
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final String getSuggestedQueryText() {
        return suggestedQueryText;
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final String getPrefixText() {
        return prefix;
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final String getSuffixText() {
        return suffix;
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final int getScore() {
        return score;
    }
}
