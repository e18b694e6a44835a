package com.bralatix.sdk.sdl.tag.content;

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
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Inserts an Entry snippet into the sdl output.
 * 
 */
public final class EntrySnippet extends Tag {

	/**
	 * Returns a <code>EntrySnippet</code> with the specified parent configuration.
	 * 
	 * @param config the parent configuration for the new object
	 */
	public EntrySnippet(Configuration config) {
		super(config);
	}

	// inherit javadoc
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		// get and print the snippet if available
		printIfNotEmpty(out, getEntrySnippet(scope));
	}

	private final String getEntrySnippet(Scope scope) {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}

		// With no attributes the generic snippet configuration is used and the output is always
		// HTML.
		if (hasAttributes()) {
			// the format of the results
			final TextFormat outputFormat = getOutputFormat(scope);

			// properties related to snippet size
			final SnippetSize snippetSize = getSnippetSize(scope);

			// properties related to term highlighting
			final SearchTermHighlighter termHighlighter = getSearchTermHighlighter(scope);
			final String betweenParts = getBetweenParts(scope);

			// properties related to options for the highlighter
			final SearchResultHighlighter.Options options = getOptions(scope);

			// Each helper returns null when its own attributes are absent, so only the output
			// format was given and the simpler overload is used.
			if (snippetSize == null && termHighlighter == null && betweenParts == null
					&& options == null) {
				// no special sizer, highlighter, or options
				return entry.getSnippet(outputFormat);
			} else {
				// use the explicit settings (where we have them)
				return entry.getSnippet(snippetSize, termHighlighter, betweenParts, outputFormat,
						options);
			}
		} else {
			// this uses the generic configuration
			return entry.getSnippetHtml();
		}
	}

	/**
	 * Returns the text format to use, defaulting to HTML.
	 */
	private final TextFormat getOutputFormat(Scope scope) {
		// A missing or unknown "outputFormat" falls back to HTML.
		return ObjectsUtil.enumFromString(TextFormat.class, //
				getAttributeValue("outputFormat", scope), //
				TextFormat.HTML);
	}

	/**
	 * If any of the attributes exist, returns a {@link SimpleStaticSnippetSize} based on them.
	 * Else returns null, but will cause default snippet settings to be used.
	 */
	private final SnippetSize getSnippetSize(Scope scope) {
		String maxAdjWordsSpec = getAttributeValue("maxAdjacentWords", scope);
		String maxBtwWordsSpec = getAttributeValue("maxBetweenWords", scope);
		String maxResultLengthSpec = getAttributeValue("maxResultLength", scope);

		// Null here lets the default sizing apply; one attribute alone is enough to build a sizer,
		// with defaults for the other two.
		if (maxAdjWordsSpec == null && maxBtwWordsSpec == null && maxResultLengthSpec == null) {
			// no specification to create a sizer
			return null;
		}

		// For example, maxResultLength="200" alone gives a sizer of 200 characters, 4 adjacent
		// words and 10 words between.
		int maxAdjacentWords = NativeTypeConversion.stringToInt(maxAdjWordsSpec, //
				4); //

		int maxBetweenWords = NativeTypeConversion.stringToInt(maxBtwWordsSpec, //
				10); //

		int maxResultLength = NativeTypeConversion.stringToInt(maxResultLengthSpec, //
				500); //

		return new SimpleStaticSnippetSize(maxResultLength, maxAdjacentWords, maxBetweenWords);
	}

	/**
	 * If the relevant attributes are present, returns a highlighter, else null if the attribute
	 * combination is not specified.
	 */
	private final SearchTermHighlighter getSearchTermHighlighter(Scope scope) {
		String beforeHit = getAttributeValue("beforeHit", scope);
		String afterHit = getAttributeValue("afterHit", scope);

		// Both markers are required; with only one of them no highlighter is built and hits are
		// not marked.
		if (beforeHit != null && afterHit != null) {
			return new BasicTermHighlighter(beforeHit, afterHit);
		}

		// without both of the options, we can't construct this very well
		return null;
	}

	private final String getBetweenParts(Scope scope) {
		return getAttributeValue("betweenParts", scope, null);
	}

	private final SearchResultHighlighter.Options getOptions(Scope scope) {
		String forceResultSpec = getAttributeValue("forceResult", scope);
		String collapseWhitespaceSpec = getAttributeValue("collapseWhitespace", scope);

		// Null when neither option is given, so the default options apply; when only one is given,
		// the other falls back to false.
		if (forceResultSpec == null && collapseWhitespaceSpec == null) {
			// no options available
			return null;
		}

		return SearchResultHighlighter.SimpleStaticOptions
				.createInstanceWithMetering(
						NativeTypeConversion.stringToBoolean(forceResultSpec, false), //
						NativeTypeConversion.stringToBoolean(collapseWhitespaceSpec, false), //
						Meter.snippetEntryHighlight, Meter.snippetEntryNoHighlight);
	}

}
