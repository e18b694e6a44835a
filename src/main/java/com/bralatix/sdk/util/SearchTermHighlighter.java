/*
 * Contract for writing the given text into a HighlightedSearchResultBuilder.
 */
package com.bralatix.sdk.util;

public interface SearchTermHighlighter {

    void highlight(HighlightedSearchResultBuilder out, String text);
}
