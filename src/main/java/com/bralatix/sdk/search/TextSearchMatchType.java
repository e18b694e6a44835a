package com.bralatix.sdk.search;

import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Set;
import java.util.function.BiPredicate;

import org.apache.commons.lang3.Strings;

/**
 * Enum class that provides basic methods for matching input text with a variety of search query text parts against simple string search criteria and match types.
 */
public enum TextSearchMatchType {

    /**
     * Text must match the query text exactly, or match at least one of the query texts.
     */
    EXACT(Strings.CS::equals, Strings.CI::equals),
    /**
     * The text must start with the query text.
     * If more than one query text is given, the text may start with any one of the query texts.
     */
    PREFIX(Strings.CS::startsWith, Strings.CI::startsWith),
    /**
     * The text must end with the query text.
     * If more than one query text is given, the text may end with any one of the query texts.
     */
    SUFFIX(Strings.CS::endsWith, Strings.CI::endsWith),
    /**
     * The text must contain the query text.
     */
    CONTAINS(Strings.CS::contains, Strings.CI::contains),
    /**
     * The text must contain the given characters in the query text but not necessarily together, and they must appear in the order in which they are given in the query text.
     * For more look at {@link StringUtil#containsCharactersInOrder(String, String)} and its 'ignore case' counterpart.
     */
    CONTAINS_IN_ORDER(StringUtil::containsCharactersInOrder, StringUtil::containsCharactersInOrderIgnoreCase);

    private final BiPredicate<String, String> caseSensitiveMatcher;
    private final BiPredicate<String, String> caseInsensitiveMatcher;

    /**
     * Each constant pairs a case-sensitive predicate with a case-insensitive one. Both take (text,
     * queryText) in that order, so for PREFIX the text must start with the query text.
     */
    TextSearchMatchType(BiPredicate<String, String> caseSensitiveMatcher, BiPredicate<String, String> caseInsensitiveMatcher) {
        this.caseSensitiveMatcher = caseSensitiveMatcher;
        this.caseInsensitiveMatcher = caseInsensitiveMatcher;
    }

    /**
     * Determines if the text matches the query text with this type, case-insensitive.
     * @see #matches(String, String, boolean)
     */
    public final boolean matches(String text, String queryText) {
        // The two-argument form always ignores case.
        return matches(text, queryText, false);
    }

    /**
     * Determines if the text matches the query text with this type, with option of case-sensitivity.
     */
    public final boolean matches(String text, String queryText, boolean caseSensitive) {
        if (caseSensitive) {
            // The argument order matters for every type except EXACT, because the first argument
            // is the text searched and the second is the query.
            return caseSensitiveMatcher.test(text, queryText);
        }
        return caseInsensitiveMatcher.test(text, queryText);
    }

    /**
     * Determines if the specified text matches at least one of the specified query texts for the given match type, case-insensitive. Returns {@code false} if the given set of query texts is {@code null} or empty.
     * @see #matchesAny(String, Set, boolean)
     */
    public final boolean matchesAny(String text, Set<String> queryTexts) {
        return matchesAny(text, queryTexts, false);
    }

    /**
     * Determines if the specified text matches at least one of the specified query texts for the given match type, with option of case-sensitivity. Returns {@code false} if the given set of query texts is {@code null} or empty.
     */
    public final boolean matchesAny(String text, Set<String> queryTexts, boolean caseSensitive) {
        // A null or empty set of query texts never matches.
        if (CollectionsUtil.isNullOrEmpty(queryTexts)) {
            return false;
        }
        return queryTexts.stream().anyMatch(queryText -> matches(text, queryText, caseSensitive));
    }

    /**
     * Determines if the specified text matches all the specified query texts for the given match type, case-insensitive. Returns {@code false} if the given set of query texts is {@code null} or empty.
     * @see #matchesAll(String, Set, boolean)
     */
    public final boolean matchesAll(String text, Set<String> queryTexts) {
        return matchesAll(text, queryTexts, false);
    }

    /**
     * Determines if the specified text matches all the query texts for the given match type, with option of case-sensitivity. Returns {@code false} if the given set of query texts is {@code null} or empty.
     */
    public final boolean matchesAll(String text, Set<String> queryTexts, boolean caseSensitive) {
        // An empty set returns false here, unlike the vacuous true that allMatch would give on an
        // empty stream. For CONTAINS, the text "abc" with the queries {"a", "c"} matches, but with
        // {"a", "x"} it does not.
        if (CollectionsUtil.isNullOrEmpty(queryTexts)) {
            return false;
        }
        return queryTexts.stream().allMatch(queryText -> matches(text, queryText, caseSensitive));
    }

    /**
     * Determines if the specified text matches the specified query text OR alternative query text for the given match type.
     */
    public final boolean matchesEither(String text, String queryText, String altQueryText) {
        // Both attempts ignore case. queryText is used even when null, and only the alternative is
        // guarded against null.
        if (matches(text, queryText)) {
            return true;
        }

        // A null alternative means only the primary query text counts.
        if (altQueryText == null) {
            return false;
        }

        return matches(text, altQueryText);
    }
}
