/*
 * Builds a search-result snippet from the tag's input text and highlights search terms in it,
 * using input and output formats taken from tag attributes. applyTransformation resolves the
 * formats and options, then asks for a SearchResultHighlighterSupplier. That supplier is built
 * from the hit markers, size limits and search terms, which come from term attributes, the active
 * journal search, or a query attribute or URL parameter. The supplier fetches or creates a
 * highlighter in the context's shared data under a key built from every setting, so tags with
 * identical settings reuse one instance. With no supplier the input is printed unchanged.
 */
package com.bralatix.sdk.sdl.tag.common.text;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.TransformingTag;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.BasicTermHighlighter;
import com.bralatix.sdk.util.NativeFulltextSearchUtil;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.SimpleStaticSnippetSize;
import com.bralatix.sdk.util.StandardSearchResultHighlighter;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This transforms input text and highlights search terms in it, taking into
 * account the input and output formats.
 */
public class SnippetTag extends TransformingTag {

    /**
     * Attribute names read from this tag; each maps to one setting of the highlighter, the formats
     * or the options below.
     */
    public static final String ATTR_TERM = "term";
    public static final String ATTR_QUERY = "query";
    public static final String ATTR_BEFORE_HIT = "beforeHit";
    public static final String ATTR_AFTER_HIT = "afterHit";
    public static final String ATTR_MAX_ADJACENT_WORDS = "maxAdjacentWords";
    public static final String ATTR_MAX_BETWEEN_WORDS = "maxBetweenWords";
    public static final String ATTR_MAX_RESULT_LENGTH = "maxResultLength";
    public static final String ATTR_BETWEEN_PARTS = "betweenParts";
    public static final String ATTR_FORCE_RESULT = "forceResult";
    public static final String ATTR_COLLAPSE_WHITESPACE = "collapseWhitespace";
    public static final String ATTR_TEXT_ONLY = "textonly";
    public static final String ATTR_HIGHLIGHT = "highlight";
    public static final String ATTR_INPUT_FORMAT = "inputFormat";
    public static final String ATTR_OUTPUT_FORMAT = "outputFormat";


    //The "Supplier" type can be used with context.getSharedData().getOrCreateAndPutSoft()
    //repeatedly with the "same" parameters - across multiple Scopes - and always share the same SearchResultHighlighter instance
    public static final class SearchResultHighlighterSupplier implements Supplier<SearchResultHighlighter> {

        /**
         * Used only by get() to reach shared data; it takes no part in equals, hashCode or the
         * cache key, so suppliers built in different contexts with the same settings compare
         * equal.
         */
        private final Context context;
        public final List<String> terms;
        public final String beforeHit;
        public final String afterHit;
        public final int maxAdjacentWords;
        public final int maxBetweenWords;
        public final String betweenParts;
        public final int maxResultLength;

        /**
         * The terms list is stored as passed; create() makes the immutable copy handed to the
         * highlighter.
         */
        public SearchResultHighlighterSupplier(final Context context, final List<String> terms, final String beforeHit, final String afterHit, final int maxAdjacentWords, final int maxBetweenWords, final String betweenParts, final int maxResultLength) {
            Objects.requireNonNull(context, "Context");
            Objects.requireNonNull(terms, "terms");
            Objects.requireNonNull(beforeHit, "before hit");
            Objects.requireNonNull(afterHit, "after hit");
            Objects.requireNonNull(betweenParts, "between parts");
            this.context = context;
            this.terms = terms;
            this.beforeHit = beforeHit;
            this.afterHit = afterHit;
            this.maxAdjacentWords = maxAdjacentWords;
            this.maxBetweenWords = maxBetweenWords;
            this.betweenParts = betweenParts;
            this.maxResultLength = maxResultLength;
        }

        @Override
        public final String toString() {
            final StringBuilder ret = new StringBuilder(100);
            final Joiner joiner = StringUtil.getNullSkippingJoiner(',');
            ret.append("Snippet SearchResultHighlighterSupplier:{[");
            joiner.appendTo(ret, terms);
            ret.append("],");
            joiner.appendTo(ret, Arrays.asList(StringUtils.defaultString(beforeHit), StringUtils.defaultString(afterHit), maxAdjacentWords, maxBetweenWords, betweenParts, maxResultLength));
            ret.append('}');
            return ret.toString();
        }

        @Override
        public final boolean equals(final Object other) {
            if (other instanceof SearchResultHighlighterSupplier otherParams) {
                if (Objects.equals(this.terms, otherParams.terms)
                && Objects.equals(this.beforeHit, otherParams.beforeHit)
                && Objects.equals(this.afterHit, otherParams.afterHit)
                && (this.maxAdjacentWords == otherParams.maxAdjacentWords)
                && (this.maxBetweenWords == otherParams.maxBetweenWords)
                && Objects.equals(this.betweenParts, otherParams.betweenParts)
                && (this.maxResultLength == otherParams.maxResultLength)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Hashes the same seven settings that equals compares, leaving out context, so the
            // equals/hashCode contract holds.
            return Objects.hash(terms, beforeHit, afterHit, maxAdjacentWords, maxBetweenWords, betweenParts, maxResultLength);
        }

        @Override
        public final SearchResultHighlighter get() {
            // The shared-data key spells out every setting, so only equal suppliers share a key.
            return context.getSharedData().getOrCreateAndPutSoft(cacheKey(), SearchResultHighlighter.class, this::create);
        }

        private final String cacheKey() {
            // Each string is length-prefixed so part boundaries stay unambiguous even if a term
            // contains ';'. For example, terms ["ab"], markers "<b>" and "</b>", between " ... "
            // and limits 4, 10, 500 give "_SearchResultHighlighter_1:2;ab;3;<b>;4;</b>;5; ...
            // ;4:10:500". Term order changes the key.
            final StringBuilder key = new StringBuilder("_SearchResultHighlighter_").append(terms.size()).append(':');
            final List<String> parts = new ArrayList<>(terms);
            parts.addAll(Arrays.asList(beforeHit, afterHit, betweenParts));
            for (final String part : parts) {
                key.append(part == null ? "-" : part.length() + ";" + part).append(';');
            }
            return key.append(maxAdjacentWords).append(':').append(maxBetweenWords).append(':').append(maxResultLength).toString();
        }

        private final SearchResultHighlighter create() {
            // Called only when the shared data holds nothing under the key; the snippet size
            // combines the result length with the adjacent and between word limits.
            return StandardSearchResultHighlighter.createInstance(ImmutableList.copyOf(terms), new BasicTermHighlighter(beforeHit, afterHit), new SimpleStaticSnippetSize(maxResultLength, maxAdjacentWords, maxBetweenWords), betweenParts);
        }
    }


    /**
     * Reads every highlighter setting from the tag's attributes and fills in defaults: 4 adjacent
     * words, 10 between words, 500 result length and " ... " between parts. The hit-marker default
     * depends on the output format.
     */
    public static final SearchResultHighlighterSupplier getSearchResultHighlighterSupplierFromAttributes(final Tag tag, final Scope scope, final TextFormat outputFormat) {
        final List<String> terms = getTermsFromAttributesOrDefaultSource(tag, scope);

        String beforeHit = tag.getAttributeValue(ATTR_BEFORE_HIT, scope);
        String afterHit = tag.getAttributeValue(ATTR_AFTER_HIT, scope);
        if (outputFormat == TextFormat.HTML || outputFormat == TextFormat.TEXT_ONLY_FOR_HTML) {
            // For HTML-style output, supplying only one marker is not enough: both are replaced by
            // the bold-italic pair, so a lone beforeHit is dropped.
            if (beforeHit == null || afterHit == null) {
                beforeHit = "<b><i>";
                afterHit = "</i></b>";
            }
        }
        else {
            // For other formats a missing marker becomes empty text, so hits are still located but
            // are not visibly marked.
            if (beforeHit == null) {
                beforeHit = "";
            }
            if (afterHit == null) {
                afterHit = "";
            }
        }

        final int maxAdjacentWords = NativeTypeConversion.stringToInt(tag.getAttributeValue(ATTR_MAX_ADJACENT_WORDS, scope), 4);
        final int maxBetweenWords = NativeTypeConversion.stringToInt(tag.getAttributeValue(ATTR_MAX_BETWEEN_WORDS, scope), 10);
        final String betweenParts = tag.getAttributeValue(ATTR_BETWEEN_PARTS, scope, " ... ");
        final int maxResultLength = NativeTypeConversion.stringToInt(tag.getAttributeValue(ATTR_MAX_RESULT_LENGTH, scope), 500);
        return new SearchResultHighlighterSupplier(scope.getContext(), terms, beforeHit, afterHit, maxAdjacentWords, maxBetweenWords, betweenParts, maxResultLength);
    }

    /**
     * Picks terms from the first source that applies. Explicit term attributes win. Otherwise
     * highlight=false (default true) yields no terms. Failing that, an active journal search
     * supplies its terms. After that the query attribute or URL parameter is parsed as a fulltext
     * query without wildcards.
     */
    public static final List<String> getTermsFromAttributesOrDefaultSource(final Tag tag, final Scope scope) {
        final Attribute[] termAttrs = tag.getAttributesByName(ATTR_TERM);
        if (ArrayUtils.isNotEmpty(termAttrs)) {
            // Blank values are dropped and the rest trimmed. Collecting into a Set removes
            // duplicates such as " foo" and "foo", but it also means the resulting list order is
            // not fixed.
            final Set<String> fromTermAttributes = Arrays.stream(termAttrs).map(termAttr -> termAttr.eval(scope)).filter(StringUtils::isNotBlank).map(String::trim).collect(Collectors.toSet());
            return ImmutableList.copyOf(fromTermAttributes);
        }
        else {
            final boolean highlight = NativeTypeConversion.stringToBoolean(tag.getAttributeValue(ATTR_HIGHLIGHT, scope), true);
            if (!highlight) {
                return ImmutableList.of();
            }

            final CJournalRequest jreq = scope.getCurrentJournalRequest();
            // When the search is active but its expression is null, the code falls through to the
            // query sources below.
            if (jreq.getSearchActive()) {
                final SearchExpression expr = jreq.getSearch();
                if (expr != null) {
                    return expr.getSearchTerms();
                }
            }

            String query = tag.getAttributeValue(ATTR_QUERY, scope);
            // Only a missing query attribute consults the URL parameter; a present but blank
            // attribute returns an empty list without looking at the URL.
            if (query == null) {
                query = scope.getContext().getUrl().getParameter("query");
            }
            if (StringUtils.isNotBlank(query)) {
                return NativeFulltextSearchUtil.getQueryPartsFromFulltextQuery(query, SearchQuery.WildcardMode.NONE);
            }
            else {
                return ImmutableList.of();
            }
        }
    }

    /**
     * Formats and options are resolved first because the output format decides the default hit
     * markers used to build the highlighter. The input is passed as a one-element list.
     */
    @Override
    protected final void applyTransformation(final Scope scope, final PrintWriter out, final String input) {

        final TextFormat inputFormat = getInputFormat(scope);
        final TextFormat outputFormat = getOutputFormat(scope);
        final SearchResultHighlighter.Options options = getOptions(scope);

        final SearchResultHighlighter highlighter = getOrCreateSearchResultHighlighter(scope, outputFormat);

        // Happens only when getSearchResultHighlighterSupplier returns null, which a subclass
        // override may do. The base implementation always builds a supplier.
        if (highlighter == null) {
            Debug.logWarning(Debug.sdl, new ConfigurationException("Missing or invalid SearchResultHighlighter parameters?"), "Failed to retrieve a SearchResultHighlighter to apply for this snippets tag");
            out.print(input);
            return;
        }

        highlighter.highlightText(out, ImmutableList.of(input), inputFormat, outputFormat, options);
    }

    /**
     * Override point for subclasses that build the supplier differently.
     */
    protected SearchResultHighlighterSupplier getSearchResultHighlighterSupplier(final Scope scope, final TextFormat format) { //a null result makes the input be printed unhighlighted
        return getSearchResultHighlighterSupplierFromAttributes(scope, format);
    }

    protected final SearchResultHighlighterSupplier getSearchResultHighlighterSupplierFromAttributes(final Scope scope, final TextFormat outputFormat) {
        return getSearchResultHighlighterSupplierFromAttributes(this, scope, outputFormat);
    }

    protected final List<String> getTermsFromAttributesOrDefaultSource(final Scope scope) {
        return getTermsFromAttributesOrDefaultSource(this, scope);
    }

    /**
     * Goes through the overridable hook rather than the static builder so that subclass settings
     * reach the shared-data lookup.
     */
    private final SearchResultHighlighter getOrCreateSearchResultHighlighter(final Scope scope, final TextFormat outputFormat) {
        final SearchResultHighlighterSupplier supplier = getSearchResultHighlighterSupplier(scope, outputFormat);
        if (supplier == null) {
            return null;
        }
        return supplier.get();
    }

    /**
     * An explicit inputFormat naming a TextFormat constant wins. Otherwise textonly, which
     * defaults to true, selects TEXT_ONLY_FOR_HTML, and textonly=false selects HTML.
     */
    protected TextFormat getInputFormat(final Scope scope) {
        final TextFormat format = ObjectsUtil.enumFromString(TextFormat.class, getAttributeValue(ATTR_INPUT_FORMAT, scope), null);
        if (format != null) {
            return format;
        }
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_TEXT_ONLY, scope), true)) { //defaults to escaped text
            return TextFormat.TEXT_ONLY_FOR_HTML;
        }
        return TextFormat.HTML;
    }

    /**
     * Same resolution as getInputFormat but from outputFormat. Because the result defaults to
     * TEXT_ONLY_FOR_HTML, the bold-italic hit markers apply unless textonly or outputFormat says
     * otherwise.
     */
    protected TextFormat getOutputFormat(final Scope scope) {
        final TextFormat format = ObjectsUtil.enumFromString(TextFormat.class, getAttributeValue(ATTR_OUTPUT_FORMAT, scope), null);
        if (format != null) {
            return format;
        }
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_TEXT_ONLY, scope), true)) { //defaults to escaped text
            return TextFormat.TEXT_ONLY_FOR_HTML;
        }
        return TextFormat.HTML;
    }

    private final SearchResultHighlighter.Options getOptions(final Scope scope) {
        // The anonymous Options captures the scope and re-reads the attributes each time the
        // highlighter calls a method, rather than fixing the values up front.
        return new SearchResultHighlighter.Options() {
            @Override
            public final boolean shouldStillGenerateResultOnNoHits() {
                return shouldForceResult(scope);
            }
            @Override
            public final boolean collapseWhitespaceInInput() {
                return shouldCollapseInputWhitespace(scope);
            }
            @Override
            public Timer getTimer(final boolean hasFulltextTerms) {
                // SnippetTag.this is needed because Options declares its own getTimer, so an
                // unqualified call would recurse into this method. Going through the outer
                // instance also keeps subclass overrides in effect.
                return SnippetTag.this.getTimer(hasFulltextTerms);
            }
        };
    }

    /**
     * When true, a snippet is produced even if no term matches; false by default.
     */
    protected boolean shouldForceResult(final Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FORCE_RESULT, scope), false);
    }

    /**
     * Defaults to false, so input whitespace is kept as-is unless collapseWhitespace is set.
     */
    protected boolean shouldCollapseInputWhitespace(final Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_COLLAPSE_WHITESPACE, scope), false);
    }

    /**
     * Separates timing of snippets that have fulltext terms to highlight from those that have
     * none, recording them on different meters.
     */
    protected Timer getTimer(final boolean hasFulltextTerms) {
        if (hasFulltextTerms) {
            return Meter.snippetGenericHighlight.getTimer();
        }
        else {
            return Meter.snippetGenericNoHighlight.getTimer();
        }
    }

}
