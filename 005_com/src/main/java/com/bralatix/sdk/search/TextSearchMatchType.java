package com.bralatix.sdk.search;

import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Set;
import java.util.function.BiPredicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Enumeration of the search match types supported by the search engine implementation.
 */
public enum TextSearchMatchType {
    /**
     * Each constant pairs a case-sensitive and a case-insensitive predicate taking (text, query).
     */
    EXACT           (StringUtils::equals,
            StringUtils::equalsIgnoreCase),
    PREFIX          (StringUtils::startsWith,
            StringUtils::startsWithIgnoreCase),
    SUFFIX          (StringUtils::endsWith,
            StringUtils::endsWithIgnoreCase),
    CONTAINS        (StringUtils::contains,
            StringUtils::containsIgnoreCase),
    CONTAINS_IN_ORDER   (StringUtil::containsCharactersInOrder,
            StringUtil::containsCharactersInOrderIgnoreCase);

    /** Parameter order here is (haystack, needle): e.g. "needle within haystack". */
    private final BiPredicate<String, String> caseSensitiveMatcher;

    private final BiPredicate<String, String> caseInsensitiveMatcher;

    /**
     * Creates an instance with the given matching predicates.
     *
     * @param   caseSensitiveMatcher
     *          A predicate that will be <code>true</code> iff the haystack (arg 1) matches the
     *          needle (arg 2), where case <em>does</em> matter.
     *
     * @param   caseInsensitiveMatcher
     *          A predicate that will be <code>true</code> iff the haystack (arg 1) matches the
     *          needle (arg 2), where case <em>does not</em> matter.
     */
    private TextSearchMatchType(final BiPredicate<String, String> caseSensitiveMatcher,
        final BiPredicate<String, String> caseInsensitiveMatcher) {

        this.caseSensitiveMatcher = caseSensitiveMatcher;
        this.caseInsensitiveMatcher = caseInsensitiveMatcher;
    }

    /**
     * Evaluates and returns whether the given {@code queryText} "matches" the given
     * {@code text}, case-<em>insensitively</em>.
     *
     * @param   text
     *          The text to be matched; possibly <code>null</code>.
     *
     * @param   queryText
     *          The query text to match against {@code text}.
     *
     * @return  <code>true</code> iff the given query text "matches" the given text resource
     *          according to this instance's matching strategy.
     */
    public final boolean matches(final String text, final String queryText) {
        return matches(text, queryText, false);
    }

    /**
     * Evaluates and returns whether the given {@code queryText} "matches" the given
     * {@code text}, optionally doing so case-<em>sensitively</em>.
     *
     * @param   text
     *          The text to be matched; possibly <code>null</code>.
     *
     * @param   queryText
     *          The query text to match against {@code text}.
     *
     * @param   caseSensitive
     *          If <code>true</code> the match is evaluated case-<em>sensitively</em>.
     *
     * @return  <code>true</code> iff the given query text "matches" the given text resource
     *          according to this instance's matching strategy.
     */
    public final boolean matches(final String text, final String queryText, final boolean caseSensitive) {

        // The flag selects between the two predicates; the match rule itself does not change.
        if (caseSensitive) {
            return caseSensitiveMatcher.test(text, queryText);
        }

        return caseInsensitiveMatcher.test(text, queryText);
    }

    public final boolean matchesAny(final String text, final Set<String> queryTexts) {
        return matchesAny(text, queryTexts, false);
    }

    /**
     * Returns whether the given text "matches" any of the queryTexts.
     *
     * @param   text
     *          The text to be matched; possibly <code>null</code>.
     *
     * @param   queryTexts
     *          The query texts to match against {@code text}.
     *
     * @param   caseSensitive
     *          If <code>true</code> the match is evaluated case-<em>sensitively</em>.
     *
     * @return  <code>true</code> iff the given text "matches" any of the given queryTexts,
     *          per this instance's strategy. If {@code queryTexts} is null or empty, returns
     *          <code>false</code>.
     */
    public final boolean matchesAny(final String text, final Set<String> queryTexts,
            final boolean caseSensitive) {

        // Null or empty query sets give false rather than delegating to the stream.
        if (CollectionsUtil.isNullOrEmpty(queryTexts)) {
            return false;
        }

        return queryTexts.stream()
                .anyMatch(queryText -> matches(text, queryText,caseSensitive));
    }

    public final boolean matchesAll(final String text, final Set<String> queryTexts) {
        return matchesAll(text, queryTexts, false);
    }

    public final boolean matchesAll(final String text, final Set<String> queryTexts,
            final boolean caseSensitive) {

        // An empty set gives false here even though allMatch on an empty stream would be true.
        if (CollectionsUtil.isNullOrEmpty(queryTexts)) {
            return false;
        }

        return queryTexts.stream()
                .allMatch(queryText -> matches(text, queryText, caseSensitive));
    }

    /**
     * Convenience for users to match either (or both!) query texts to some text resource. This
     * form is provided (instead of using {@link #matchesAny(String, Set)}) in order to avoid
     * having to create a synthetic set when testing two known values, e.g. {@link
     * SimpleSearchQuery#getText()} and {@link UserQuery#getAltUserQueryText(String)}.
     *
     * @param   text
     *          The text to be matched; may be <code>null</code>.
     *
     * @param   queryText
     *          Will be evaluated first.
     *
     * @param   altQueryText
     *          A second, alternate query text. Evaluated only if {@code queryText} did not match.
     *          May be <code>null</code>: this value is skipped in that case.
     *
     * @return <code>true</code> iff either of the given query texts matches the text.
     */
    public final boolean matchesEither(final String text, final String queryText,
            final String altQueryText) {

        if (matches(text, queryText)) {
            return true;
        }
        // A null alternative is skipped, so only the main query text decides.
        if (altQueryText == null) {
            return false;
        }
        return matches(text, altQueryText);
    }
}
