/*
 * Prints the current entry's snippet, choosing among three Entry snippet calls by which attributes
 * are given. With no attributes at all it uses the server's default HTML. Each helper returns null
 * when its attributes are absent, and only when all four helpers give null does the plain
 * output-format call run. Any size, highlight, betweenParts or option attribute leads to the full
 * call instead.
 */
package com.bralatix.sdk.sdl.tag.content;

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
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.ArrayUtils;

/**
 * An SDL content tag that is capable of producing either the default entry
 * snippet produced by the server, or a snippet built with some additional
 * styling by the client.
 */
public final class EntrySnippet extends Tag {

	
	// ------------------------------------------------------------------------
	// abstract methods
	// ------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		// A null snippet, from a missing entry, is passed to printIfNotEmpty.
		printIfNotEmpty(out, getEntrySnippet(scope));
	}
	
	
	private final String getEntrySnippet(Scope scope) {
		Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		
		// if we got no attributes to this tag, just emit the default
		if (ArrayUtils.isEmpty(getAttributes())) {
			// This path applies only when the tag has no attributes at all; a lone unrecognized
			// attribute falls through to the output-format path with HTML.
			return entry.getSnippetHtml();
		}
		
		TextFormat outputFormat = getOutputFormat(scope);
		SnippetSize snippetSize = getSnippetSize(scope);
		SearchTermHighlighter termHighlighter = getSearchTermHighlighter(scope);
		String betweenParts = getBetweenParts(scope);
		SearchResultHighlighter.Options options = getOptions(scope);
		
		// if nothing but the output format was specified, just run with that
		if (snippetSize == null && termHighlighter == null && 
				betweenParts == null && options == null) {
			// This path is reached when the attributes set at most outputFormat, for example
			// outputFormat="TEXT" alone, or only beforeHit without afterHit.
			return entry.getSnippet(outputFormat);
		}
		
		// otherwise, produce way more params than needed :)
		return entry.getSnippet(snippetSize, termHighlighter, betweenParts, 
				outputFormat, options);
	}



	/**
	 * An absent outputFormat falls back to TextFormat.HTML, the default passed to enumFromString.
	 */
	private final TextFormat getOutputFormat(Scope scope) {
		return ObjectsUtil.enumFromString(TextFormat.class, 
				getAttributeValue("outputFormat", scope), TextFormat.HTML);
	}

	private final SnippetSize getSnippetSize(Scope scope) {
		String maxAdjWordsSpec = getAttributeValue("maxAdjacentWords", scope);
		String maxBtwWordsSpec = getAttributeValue("maxBetweenWords", scope);
		String maxResultLengthSpec = getAttributeValue("maxResultLength", scope);
		
		// The null result means no size limits were requested, which lets the caller use the
		// simpler call.
		if (maxAdjWordsSpec == null && maxBtwWordsSpec == null && maxResultLengthSpec == null) {
			return null;
		}
		
		// since at least one of the params was specified, build with all
		int maxAdjacentWords = NativeTypeConversion.stringToInt(maxAdjWordsSpec, 4);
		int maxBetweenWords = NativeTypeConversion.stringToInt(maxBtwWordsSpec, 10);
		int maxResultLength = NativeTypeConversion.stringToInt(maxResultLengthSpec, 500);
		
		// Once any one limit is set, the others take defaults of 4 adjacent words, 10 between
		// words and 500 length. For example, maxResultLength="200" alone gives (200, 4, 10). The
		// constructor takes the length first.
		return new SimpleStaticSnippetSize(maxResultLength, maxAdjacentWords, maxBetweenWords);
	}
	
	
	private final SearchTermHighlighter getSearchTermHighlighter(Scope scope) {
		String beforeHit = getAttributeValue("beforeHit", scope);
		String afterHit = getAttributeValue("afterHit", scope);

		// Both markers are needed; a beforeHit without an afterHit gives no highlighter.
		if (beforeHit == null || afterHit == null) {
			return null;
		}
		
		return new BasicTermHighlighter(beforeHit, afterHit);
	}
	
	
	private final String getBetweenParts(Scope scope) {
		// The explicit null default keeps an absent attribute null, which counts as unspecified
		// when choosing the snippet call.
		return getAttributeValue("betweenParts", scope, null);
	}
	
	
	private final SearchResultHighlighter.Options getOptions(Scope scope) {
		String forceResultSpec = getAttributeValue("forceResult", scope);
		String collapseWhitespaceSpec = getAttributeValue("collapseWhitespace", scope);
		
		if (forceResultSpec == null && collapseWhitespaceSpec == null) {
			return null;
		}
		
		// A missing flag of the pair defaults to false. The two meters are handed to the options.
		return SearchResultHighlighter.SimpleStaticOptions.createInstanceWithMetering(
				NativeTypeConversion.stringToBoolean(forceResultSpec, false),
				NativeTypeConversion.stringToBoolean(collapseWhitespaceSpec, false),
				Meter.snippetEntryHighlight,
				Meter.snippetEntryNoHighlight);
	}
	
	
	
}
