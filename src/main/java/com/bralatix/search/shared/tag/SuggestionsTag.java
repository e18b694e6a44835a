/*
 * Base for loop tags that iterate query text suggestions: getValues reads the query, takes the
 * subclass's suggester and wraps both in a provider. The provider's iterator asks that suggester
 * for suggestions. For each suggestion, modifyScope makes it current and exposes its text, prefix,
 * suffix and score as variables. A blank query yields no provider.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;
import com.bralatix.sdk.search.unified.ContentSearchSuggestion;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * Retrieves query text suggestions from various sources.
 */
public abstract class SuggestionsTag extends IteratorLoopTag<ContentSearchSuggestion, SuggestionsTag.ContentSearchSuggestionsProvider> {

    public static final class ContentSearchSuggestionsProvider implements Iterable<ContentSearchSuggestion> {
        
        private final Context context;
        private final String query;
        private final ContentSearchSuggester suggester;
        private final int effectiveMax;
        
        private ContentSearchSuggestionsProvider(Context context, String query, ContentSearchSuggester suggester, int effectiveMax) {
            this.context = context;
            this.query = query;
            this.suggester = suggester;
            this.effectiveMax = effectiveMax;
        }
    
        @Override
        public final Iterator<ContentSearchSuggestion> iterator() {
            // Each call to iterator asks the suggester again with the captured context, query and
            // limit.
            return suggester.getSuggestions(context, query, effectiveMax);
        }
            
    }

    public static final void setCurrentSuggestion(Scope scope, ContentSearchSuggestion suggestion) {
        scope.setCurrent(ContentSearchSuggestion.class, suggestion);
        scope.setVariable("suggestion", suggestion.getSuggestedQueryText());
        scope.setVariable("prefix", suggestion.getPrefixText());
        scope.setVariable("suffix", suggestion.getSuffixText());
        scope.setVariable("score", suggestion.getScore());
    }
    
    public SuggestionsTag(Configuration config) {
        super(config);
    }
    
    @Override
    public final int getMaxAttribute(Scope scope) {
        // max defaults to 10 when the attribute gives no number, and any negative value means no
        // limit; for example, max=-1 returns Integer.MAX_VALUE.
        int max = NativeTypeConversion.stringToInt(getAttributeValue("max", scope), 10);
        
        if(max < 0) {
            return Integer.MAX_VALUE;
        }

        return max;
    }
    
    @Override
    protected final ContentSearchSuggestionsProvider getValues(Scope scope, Scope localScope) {
        
        String query = getQuery(scope);
        if(StringUtils.isBlank(query)) {
            return null;
        }
        
        ContentSearchSuggester suggester = getContentSearchSuggester(scope);
        
        return new ContentSearchSuggestionsProvider(scope.getContext(), query, suggester, getQueryMax(scope));
    }

    @Override
    protected final void modifyScope(Scope scope, ContentSearchSuggestionsProvider suggestions, ContentSearchSuggestion suggestion, int loopCounter) {
        setCurrentSuggestion(scope, suggestion);
    }

    protected String getQuery(Scope scope) {
        // When the query attribute gives a value it wins; otherwise the trimmed prefix attribute
        // is used, which may be empty and then makes getValues return null.
        String query = getAttributeValueTrimmedOrNull("query", scope);
        if(query != null) {
            return query;
        }
        return getAttributeValueTrimmedOrEmpty("prefix", scope);
    }
    
    protected abstract ContentSearchSuggester getContentSearchSuggester(Scope scope);

    private final int getQueryMax(Scope scope) {
        int max = getMaxAttribute(scope); // getMaxAttribute will handle values less than 0
        if(max == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        else {
            // The suggester is asked for max plus skip items, so skipped items are counted on top
            // of max; for example, max=10 and skip=5 request 15. No limit stays at
            // Integer.MAX_VALUE instead of adding skip.
            return max + getSkipAttribute(scope);
        }
    }
    
}
