package com.bralatix.sdk.sdl.tag.common.text;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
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
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SnippetTag extends TransformingTag {
    
    /**
     * Search terms to highlight; takes precedence over all other term sources.
     */
    public static final String ATTR_TERM = "term"; //$NON-NLS-1$
    public static final String ATTR_QUERY = "query";

    /**
     * String tag to put before hits. For example, "<b>" in HTML.
     */
    public static final String ATTR_BEFORE_HIT = "beforeHit"; //$NON-NLS-1$
    /**
     * String tag to put after hits. For example, "</b>" in HTML.
     */
    public static final String ATTR_AFTER_HIT = "afterHit"; //$NON-NLS-1$
    /**
     * How many consecutive non-matches we pick up. This value
     * is used for setting the start and end values of the 
     * part.
     */
    public static final String ATTR_MAX_ADJACENT_WORDS = "maxAdjacentWords"; //$NON-NLS-1$
    /**
     * How many words between matches to include in a single
     * part. (These will also be counted in the total length).
     */
    public static final String ATTR_MAX_BETWEEN_WORDS = "maxBetweenWords"; //$NON-NLS-1$
    /**
     * Max result length 
     */
    public static final String ATTR_MAX_RESULT_LENGTH = "maxResultLength"; //$NON-NLS-1$
    /**
     * How to delimit consecutive non-adjacent matching/sequences.
     * For example, " ... " or "<br>".
     */
    public static final String ATTR_BETWEEN_PARTS = "betweenParts"; //$NON-NLS-1$
    /**
     * Whether to force a result if no hits
     */
    public static final String ATTR_FORCE_RESULT = "forceResult"; //$NON-NLS-1$
    /**
     * Whether to collapse whitespace runs in the input
     */
    public static final String ATTR_COLLAPSE_WHITESPACE = "collapseWhitespace"; //$NON-NLS-1$
    
    /**
     * Older attribute; only used when {@link #ATTR_INPUT_FORMAT} or {@link #ATTR_OUTPUT_FORMAT} is not given.
     */
    public static final String ATTR_TEXT_ONLY = "textonly"; //$NON-NLS-1$
    
    /**
     * Whether to highlight search hits (default is true)
     */
    public static final String ATTR_HIGHLIGHT = "highlight"; //$NON-NLS-1$
    
    /**
     * {@link TextFormat} of the input being snippeted.
     */
    public static final String ATTR_INPUT_FORMAT = "inputFormat"; //$NON-NLS-1$
    
    /**
     * {@link TextFormat} of the desired output format.
     */
    public static final String ATTR_OUTPUT_FORMAT = "outputFormat"; //$NON-NLS-1$
    
    /**
     * Equality and hash cover every setting except the context, so equal settings share one cached
     * highlighter.
     */
    public static final class SearchResultHighlighterSupplier implements Supplier<SearchResultHighlighter> {
        private final Context context;
        public final List<String> terms;
        public final String beforeHit;
        public final String afterHit;
        public final int maxAdjacentWords;
        public final int maxBetweenWords;
        public final String betweenParts;
        public final int maxResultLength;
        public SearchResultHighlighterSupplier(
                Context context,
                List<String> terms,
                String beforeHit,
                String afterHit,
                int maxAdjacentWords,
                int maxBetweenWords,
                String betweenParts,
                int maxResultLength) 
        {
            // Nulls are rejected here because the cache key and highlighter construction both use
            // these values.
            Objects.requireNonNull(context, "Context"); //$NON-NLS-1$
            Objects.requireNonNull(terms, "terms"); //$NON-NLS-1$
            Objects.requireNonNull(beforeHit, "before hit"); //$NON-NLS-1$
            Objects.requireNonNull(afterHit, "after hit"); //$NON-NLS-1$
            Objects.requireNonNull(betweenParts, "between parts"); //$NON-NLS-1$
            this.context = context;
            this.terms = terms;
            this.beforeHit = beforeHit;
            this.afterHit= afterHit;
            this.maxAdjacentWords = maxAdjacentWords;
            this.maxBetweenWords = maxBetweenWords;
            this.betweenParts = betweenParts;
            this.maxResultLength = maxResultLength;
        }
        
        @Override
        public final String toString() {
            StringBuilder ret = new StringBuilder(100);
            Joiner joiner = StringUtil.getNullSkippingJoiner(',');
            ret.append("Snippet SearchResultHighlighterSupplier:{["); //$NON-NLS-1$
            joiner.appendTo(ret, terms);
            ret.append("],"); //$NON-NLS-1$
            joiner.appendTo(ret, Arrays.asList(new Serializable[] {
                    StringUtils.defaultString(beforeHit),
                    StringUtils.defaultString(afterHit),
                    maxAdjacentWords,
                    maxBetweenWords,
                    betweenParts,
                    maxResultLength
                    }));
            ret.append('}');
            return ret.toString();
        }
        
        @Override
        public final boolean equals(Object other) {
            if(other instanceof SearchResultHighlighterSupplier) {
                SearchResultHighlighterSupplier otherParams = (SearchResultHighlighterSupplier) other;
                if(Objects.equals(this.terms, otherParams.terms)
                        && Objects.equals(this.beforeHit, otherParams.beforeHit)
                        && Objects.equals(this.afterHit, otherParams.afterHit)
                        && this.maxAdjacentWords == otherParams.maxAdjacentWords
                        && this.maxBetweenWords == otherParams.maxBetweenWords
                        && Objects.equals(this.betweenParts, otherParams.betweenParts)
                        && this.maxResultLength == otherParams.maxResultLength) 
                {
                    return true;
                }
                // Any differing field, including term order, makes the suppliers unequal.
                return false;
            }
            return false;
        }
        
        @Override
        public final int hashCode() {
            return Objects.hash(terms, beforeHit, afterHit, maxAdjacentWords, maxBetweenWords, betweenParts, maxResultLength);
        }

        @Override
        public final SearchResultHighlighter get() {
            // The key spells out every setting, so only equal settings share an entry; the entry
            // is soft and may be dropped and rebuilt under memory pressure.
            return context.getSharedData().getOrCreateAndPutSoft(cacheKey(),
                    SearchResultHighlighter.class, 
                    this::create);
        }
        
        private final String cacheKey() {
            StringBuilder key = new StringBuilder("_SearchResultHighlighter_"); //$NON-NLS-1$
            key.append(terms.size()).append(':');
            for(String term : terms) {
                appendKeyPart(key, term);
            }
            appendKeyPart(key, beforeHit);
            appendKeyPart(key, afterHit);
            appendKeyPart(key, betweenParts);
            key.append(maxAdjacentWords).append(':').append(maxBetweenWords).append(':').append(maxResultLength);
            return key.toString();
        }
        
        private static void appendKeyPart(StringBuilder key, String part) {
            if(part == null) {
                key.append("-;"); //$NON-NLS-1$
            }
            else {
                key.append(part.length()).append(';').append(part);
            }
        }
        
        private final SearchResultHighlighter create() {
            // Terms are copied so later changes to the list cannot alter a cached highlighter.
            return StandardSearchResultHighlighter.createInstance(
                    ImmutableList.copyOf(terms),
                    new BasicTermHighlighter(beforeHit, afterHit),
                    new SimpleStaticSnippetSize(
                            maxResultLength,
                            maxAdjacentWords,
                            maxBetweenWords),
                    betweenParts);
        }
    }
    
    public final static SearchResultHighlighterSupplier getSearchResultHighlighterSupplierFromAttributes(Tag tag, Scope scope, TextFormat outputFormat) {
        List<String> terms = getTermsFromAttributesOrDefaultSource(tag, scope);
        String beforeHit = tag.getAttributeValue(SnippetTag.ATTR_BEFORE_HIT, scope);
        String afterHit = tag.getAttributeValue(SnippetTag.ATTR_AFTER_HIT, scope);
        // For HTML outputs both markers are replaced together if either is missing, so an opening
        // tag is never left unclosed.
        if(outputFormat == TextFormat.HTML || outputFormat == TextFormat.TEXT_ONLY_FOR_HTML) {
            if(beforeHit == null || afterHit == null) {
                beforeHit = "<b><i>"; //$NON-NLS-1$
                afterHit = "</i></b>"; //$NON-NLS-1$
            }
        }
        else {
            // For other outputs a missing marker just means no marking on that side.
            if(beforeHit == null) {
                beforeHit = ""; //$NON-NLS-1$
            }
            if(afterHit == null) {
                afterHit = ""; //$NON-NLS-1$
            }
        }
        // Defaults: 4 adjacent words, 10 words between hits, 500 characters of result, and " ... "
        // between parts.
        int maxAdjacentWords = NativeTypeConversion.stringToInt(
                tag.getAttributeValue(SnippetTag.ATTR_MAX_ADJACENT_WORDS, scope), 
                4);
        int maxBetweenWords = NativeTypeConversion.stringToInt(
                tag.getAttributeValue(SnippetTag.ATTR_MAX_BETWEEN_WORDS, scope),
                10);
        String betweenParts = tag.getAttributeValue(SnippetTag.ATTR_BETWEEN_PARTS, scope, " ... "); //$NON-NLS-1$
        int maxResultLength = NativeTypeConversion.stringToInt(
                tag.getAttributeValue(SnippetTag.ATTR_MAX_RESULT_LENGTH, scope),
                500);
        return new SearchResultHighlighterSupplier(scope.getContext(), 
                terms,
                beforeHit,
                afterHit,
                maxAdjacentWords,
                maxBetweenWords,
                betweenParts,
                maxResultLength);
    }
    
    /**
     * Gets the list of the search terms from the {@code term} attributes or, when highlighting is on,
     * from the active search of the current journal request, the {@code query} attribute,
     * or the request's {@code query} parameter.
     * @param tag tag whose attributes are read
     * @param scope scope
     * @return the search terms; empty if none are found
     */
    public final static List<String> getTermsFromAttributesOrDefaultSource(Tag tag, Scope scope) {
        List<Attribute> termAttrs = tag.getAttributesByName(SnippetTag.ATTR_TERM);
        // Explicit term attributes win even when highlighting is off; blank values are dropped and
        // duplicates removed after trimming.
        if(!termAttrs.isEmpty()) {
            return termAttrs.stream()
                .map(termAttr -> termAttr.eval(scope))
                .filter(StringUtils::isNotBlank)
                .map(String::trim)
                .distinct()
                .collect(Collectors.toList());
        }
        else if(!tag.getBooleanAttributeValue(ATTR_HIGHLIGHT, scope, true)) {
            return ImmutableList.of();
        }
        // Otherwise, prefer the active search of the current request,
        // then fall back to the query attribute or parameter.
        CJournalRequest jreq = scope.getCurrentJournalRequest(); 
        // An active search expression overrides the query attribute and parameter.
        if(jreq.getSearchActive()) {
            SearchExpression expr = jreq.getSearch();
            if(expr != null) {
                return expr.getSearchTerms();
            }
        }
        String query = tag.getAttributeValue(ATTR_QUERY, scope);
        // Only an absent query attribute falls back to the request parameter; an empty attribute
        // value does not.
        if(query == null) {
            query = scope.getContext().getUrl().getParameter("query"); //$NON-NLS-1$
        }
        if(StringUtils.isNotBlank(query)) {
            // Wildcards are not expanded, so the query parts are matched literally.
            return NativeFulltextSearchUtil.getQueryPartsFromFulltextQuery(query, SearchQuery.WildcardMode.NONE);
        }
        else {
            return ImmutableList.of();
        }
    }

    public SnippetTag(Configuration config) {
        super(config);
    }

    @Override
    protected final void applyTransformation(Scope scope, PrintWriter out, String input) { 
        TextFormat inputFormat = getInputFormat(scope);
        TextFormat outputFormat = getOutputFormat(scope);
        SearchResultHighlighter.Options options = getOptions(scope);
        SearchResultHighlighter highlighter = getOrCreateSearchResultHighlighter(scope, outputFormat);
        // Without a highlighter the input is printed unchanged rather than dropped.
        if(highlighter == null) {
            Debug.logWarning(Debug.sdl, new ConfigurationException("Missing or invalid SearchResultHighlighter parameters?"),
                    "Failed to retrieve a SearchResultHighlighter to apply for this snippets tag"); //$NON-NLS-1$
            out.print(input);
            return;
        }
        highlighter.highlightText(
                out, 
                input,
                inputFormat,
                outputFormat,
                options);
    }
    
    /**
     * @param scope scope
     * @param outputFormat format of output of scope
     * @return the supplier to use; may be null if no highlighter can be created
     */
    protected SearchResultHighlighterSupplier getSearchResultHighlighterSupplier(Scope scope, TextFormat outputFormat) {
        // Subclasses may override this to supply other settings or return null.
        return getSearchResultHighlighterSupplierFromAttributes(scope, outputFormat);
    }
    
    protected final SearchResultHighlighterSupplier getSearchResultHighlighterSupplierFromAttributes(Scope scope, TextFormat outputFormat) {
        return getSearchResultHighlighterSupplierFromAttributes(this, scope, outputFormat);
    }
    
    protected final List<String> getTermsFromAttributesOrDefaultSource(Scope scope) {
        return getTermsFromAttributesOrDefaultSource(this, scope);
    }

    private final SearchResultHighlighter getOrCreateSearchResultHighlighter(Scope scope, TextFormat outputFormat) {
        SearchResultHighlighterSupplier supplier = getSearchResultHighlighterSupplier(scope, outputFormat);
        if(supplier == null) {
            return null;
        }
        else {
            return supplier.get();
        }
    }
    
    /**
     * @param scope scope
     * @return the {@link TextFormat} to consider the input to this tag as having
     */
    protected TextFormat getInputFormat(Scope scope) {
        // Unrecognised format names give null and fall back to the textonly attribute.
        TextFormat format = ObjectsUtil.enumFromString(
                TextFormat.class,
                getAttributeValue(ATTR_INPUT_FORMAT, scope),
                null);
        if(format != null) {
            return format;
        }
        // fall-back to old attribute
        if(NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_TEXT_ONLY, scope), true)) {
            return TextFormat.TEXT_ONLY_FOR_HTML;
        }
        else {
            return TextFormat.HTML;
        }
    }
    
    /**
     * @param scope scope
     * @return the {@link TextFormat} to consider the output of this tag as having
     */
    protected TextFormat getOutputFormat(Scope scope) {
        TextFormat format = ObjectsUtil.enumFromString(
                TextFormat.class,
                getAttributeValue(ATTR_OUTPUT_FORMAT, scope),
                null);
        if(format != null) {
            return format;
        }
        // fall-back to old attribute.
        if(NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_TEXT_ONLY, scope), true)) {
            return TextFormat.TEXT_ONLY_FOR_HTML;
        }
        else {
            return TextFormat.HTML;
        }
    }
    
    private final SearchResultHighlighter.Options getOptions(Scope scope) {
        // Each option is read when the highlighter asks for it, evaluated against this scope.
        return new SearchResultHighlighter.Options() {
            @Override
            public final boolean shouldStillGenerateResultOnNoHits() {
                return SnippetTag.this.shouldForceResult(scope);
            }
            
            @Override
            public final boolean collapseWhitespaceInInput() {
                return SnippetTag.this.shouldCollapseInputWhitespace(scope);
            }
            
            @Override
            public Timer getTimer(boolean hasFulltextTerms) {
                return SnippetTag.this.getTimer(hasFulltextTerms);
            }
        };
    }
    
    /**
     * @param scope scope
     * @return true if a result should be generated even when the matching algorithm fails to find any for this input
     */
    protected boolean shouldForceResult(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FORCE_RESULT, scope), false);
    }
    
    /**
     * @param scope scope
     * @return true if input should have whitespace runs collapsed
     */
    protected boolean shouldCollapseInputWhitespace(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_COLLAPSE_WHITESPACE, scope), false);
    }
    
    /**
     * Called to determine the right timer to call during a single execution of this tag.
     * @param hasFulltextTerms whether terms are present for the inner part of the SearchResultHighlighter
     * @return a timer representing the triggerings for this execution
     */
    protected Timer getTimer(boolean hasFulltextTerms) {
        // Separate meters keep timings with and without terms apart.
        if(hasFulltextTerms) {
            return Meter.snippetGenericHighlight.getTimer();
        }
        else {
            return Meter.snippetGenericNoHighlight.getTimer();
        }
    }
}
