package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.SearchResultScorer;

import org.apache.commons.lang3.StringUtils;

/**
 * An extended-search query.
 */
public interface SimpleSearchQuery {

    /**
     * Returns the context with respect to which the query is being executed.
     *
     * @return  The query's context.
     */
    Context getContext();

    /**
     * Returns the possibly <code>null</code> query text.
     * <p>
     * In the case of a containment query this is the text that must be contained in the properties
     * value being evaluated for the query to match.
     *
     * @return  The possibly <code>null</code> query (basic) text.
     */
    String getText();

    /**
     * Returns whether a query text is specified.
     *
     * @return <code>true</code> iff the object has non-blank query text.
     */
    default boolean hasQueryText() {
        // Blank text, such as "   ", counts as no query text, not only null.
        return StringUtils.isNotBlank(getText());
    }

    /**
     * Returns the enumerated element specifying how the query text must match a given value.
     * <p>
     * This implementation returns {@link TextSearchMatchType#CONTAINS_IN_ORDER}.
     *
     * @return  A guaranteed non-<code>null</code> element.
     */
    default TextSearchMatchType getMatchType() { return TextSearchMatchType.CONTAINS_IN_ORDER; }

    /**
     * Returns the maximum number of results that should be returned.
     *
     * @return  The maximum number of results.
     */
    int getMaxResults();

    /**
     * Returns the query's properties.
     * <p>
     * This implementation returns the {@link SimpleProperties#emptyGetProperty() empty
     * implementation}; implementors override as appropriate.
     *
     * @return  The query's properties.
     */
    default GetProperty getProperties() { return SimpleProperties.emptyGetProperty(); }

    /**
     * Returns whether sorting should be skipped, as given by the "skipSorting" property.
     *
     * @return <code>true</code> iff sorting should be skipped.
     */
    default boolean skipSorting() {
        // The flag defaults to false when the property is absent.
        return SimpleProperties.loadBoolean(getProperties(), "skipSorting", false);
    }

    /**
     * Applies this instance's {@link #getMatchType() match type} to determine if candidate text
     * matches this query's filter text.
     *
     * @param   candidateText
     *          The candidate text to be matched to the filter text.
     *
     * @return  <code>true</code> iff the candidate text matches the filter test according to the
     *          matching rule provided by the match type.
     */
    default boolean textMatches(final String candidateText) {
        // Arguments are passed as (candidate, query text), the haystack-then-needle order the
        // match type expects.
        return getMatchType().matches(candidateText, getText(), false);
    }

    /**
     * Applies this instance's {@link #getMatchType() match type} to determine if candidate text
     * matches this query's filter text, in a case-<em>sensitive</em> manner.
     *
     * @param   candidateText
     *          The candidate text to be matched to the filter text.
     *
     * @return  <code>true</code> iff the candidate text matches the filter test according to the
     *          matching rule provided by the match type.
     */
    default boolean textMatchesCaseSensitive(final String candidateText) {
        return getMatchType().matches(candidateText, getText(), true);
    }

    /**
     * Applies this instance's {@link #getMatchType() match type} to determine if any candidate
     * text values match this query's filter text.
     *
     * @param   candidateTexts
     *          The candidate texts to be matched to the filter text.
     *
     * @return  <code>true</code> iff the candidate text matches the filter text according to the
     *          matching rule provided by the match type.
     */
    default boolean textMatchesAny(final String... candidateTexts) {

        // Matching stops at the first hit; an empty argument list returns false.
        for (final String candidateText : candidateTexts) {
            if (textMatches(candidateText)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether any given candidate text matches this query's filter text,
     * case-<em>sensitively</em>.
     *
     * @param   candidateTexts
     *          Non-<code>null</code> candidate text values.
     *
     * @return  <code>true</code> iff at least one of the given candidate texts matches this
     *          query's filter text.
     */
    default boolean textMatchesAnyCaseSensitive(final String... candidateTexts) {

        // Same early exit as the case-insensitive form; no candidates means false.
        for (final String candidateText : candidateTexts) {
            if (textMatchesCaseSensitive(candidateText)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the simple filtering scorer for this query's context and text.
     *
     * @return  The scorer.
     *
     * @see     CommonScoring#getOrLoadSimpleFilteringScorer(Context, String)
     */
    default SearchResultScorer<Object> getSimpleTextMatchingScorer() {
        // The scorer is looked up by context and text together, so a different text may give a
        // different scorer.
        return CommonScoring.getOrLoadSimpleFilteringScorer(getContext(), getText());
    }

    /**
     * Returns the advanced filtering scorer for this query's context and text.
     *
     * @return  The scorer.
     */
    default SearchResultScorer<Object> getAdvancedTextMatchingScorer() {
        return CommonScoring.getOrLoadAdvancedFilteringScorer(getContext(), getText());
    }
}
