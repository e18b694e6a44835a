/*
 * Writes a snippet of the scope's current entry, shaped by optional tag attributes. eval prints
 * the string built by getEntrySnippet. That method returns the entry's default snippet when the
 * tag has no attributes or when none of the shaping helpers returns a value. Otherwise it passes
 * size limits, a hit highlighter, a separator, an output format and options to the full getSnippet
 * call.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.BasicTermHighlighter;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.SearchTermHighlighter;
import com.bralatix.sdk.util.SimpleStaticSnippetSize;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.util.TextFormat;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.ArrayUtils;

public final class EntrySnippet extends Tag {

    public EntrySnippet(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // Nothing is written when there is no current entry, because getEntrySnippet then returns
        // null.
        write_if_not_null(out, getEntrySnippet(scope));
    }

    private final String getEntrySnippet(Scope scope) {
        
        Entry currentEntry = scope.getCurrentEntry();
        if (currentEntry==null) {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }
        
        // Skips every attribute lookup when the tag carries no attributes at all.
        if (ArrayUtils.isEmpty(getAttributes())) {
            return currentEntry.getSnippet();
        }
        
        TextFormat outputFormat = getOutputFormat(scope);
        SnippetSize size = getSnippetSize(scope);
        SearchTermHighlighter highlighter = getSearchTermHighlighter(scope);
        String betweenParts = getBetweenParts(scope);
        SearchResultHighlighter.Options options = getOptions(scope);
        
        // The output format is not part of this check, so an outputFormat attribute on its own
        // still gives the default snippet.
        if (size==null && highlighter==null && betweenParts==null && options==null) {
            return currentEntry.getSnippet();
        }
        
        return currentEntry.getSnippet(size, highlighter, betweenParts, outputFormat, options);
    }

    private final TextFormat getOutputFormat(Scope scope) {
        // HTML is passed as the fallback format.
        return ObjectsUtil.enumFromString(TextFormat.class, getAttributeValue("outputFormat", scope), TextFormat.HTML);
    }
    
    private final SnippetSize getSnippetSize(Scope scope) {
        String maxAdjacentWordsString = getAttributeValue("maxAdjacentWords", scope);
        String maxBetweenWordsString = getAttributeValue("maxBetweenWords", scope);
        String maxResultLengthString = getAttributeValue("maxResultLength", scope);

        // Returns null only when all three limits are absent, so setting any one of them builds a
        // size object with the other two taken from their defaults.
        if (maxAdjacentWordsString==null && maxBetweenWordsString==null && maxResultLengthString==null) {
            return null;
        }

        int maxAdjacentWords = NativeTypeConversion.stringToInt(maxAdjacentWordsString, 4);
        int maxBetweenWords = NativeTypeConversion.stringToInt(maxBetweenWordsString, 10);
        int maxResultLength = NativeTypeConversion.stringToInt(maxResultLengthString, 500);
        
        // The constructor takes the result length first. With only maxResultLength="200" set, this
        // builds (200, 4, 10).
        return new SimpleStaticSnippetSize(maxResultLength, maxAdjacentWords, maxBetweenWords);

    }

    private final SearchTermHighlighter getSearchTermHighlighter(Scope scope) {
        String beforeHit = getAttributeValue("beforeHit", scope);
        String afterHit = getAttributeValue("afterHit", scope);
        // Both markers are required, so a beforeHit without an afterHit gives no highlighter.
        return (beforeHit!=null && afterHit!=null) ? new BasicTermHighlighter(beforeHit, afterHit) : null;
    }
    
    private final String getBetweenParts(Scope scope) {
        return getAttributeValue("betweenParts", scope, null);
    }

    private final SearchResultHighlighter.Options getOptions(Scope scope) {
        String forceStartWithResultString = getAttributeValue("forceResult", scope);
        String collapseSeriesOfWhitespaceCharactersTogetherString = getAttributeValue("collapseWhitespace", scope);
        
        // As with the size, either flag alone is enough to build options, and the missing flag
        // defaults to false.
        if (forceStartWithResultString==null && collapseSeriesOfWhitespaceCharactersTogetherString==null) {
            return null;
        }
        
        boolean forceResult = NativeTypeConversion.stringToBoolean(forceStartWithResultString, false);
        boolean collapseWhitespace = NativeTypeConversion.stringToBoolean(collapseSeriesOfWhitespaceCharactersTogetherString, false);
        
        return new SearchResultHighlighter.SimpleStaticOptions(forceResult, collapseWhitespace);
    }

}
