package com.bralatix.sdk.search.unified;

/**
 * A suggested search query: the suggested query text, split into the part the user typed (prefix) and
 * the part the suggestion adds (suffix), with a score for ranking.
 *
 * @see SimpleContentSearchSuggestion
 */
public interface ContentSearchSuggestion {

    public String getSuggestedQueryText();

    public String getPrefixText();

    public String getSuffixText();

    public int getScore();
}
