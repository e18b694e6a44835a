/*
 * Operations a highlighter needs: prepared terms, prepared text, tokens, separator tests and term
 * matching; SearchResultHighlightingUtil.SEARCH_RESULT_HIGHLIGHTING_HELPER implements them.
 */
package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;

import java.util.Set;

@Beta
public interface SearchResultHighlightingHelper {

    Set<? extends SearchResultHighlighter.Term> getTerms(Iterable<String> terms);

    String getHighlightableText(String contentText);

    Iterable<String> getTokens(String contentText);

    boolean isSeparator(char c);

    boolean hasCaseInsensitiveMatch(String text, int startingAtIndex, String term);

}
