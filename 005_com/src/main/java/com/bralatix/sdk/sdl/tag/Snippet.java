/*
 * Renders the tag's child output as a search-result excerpt with the hits highlighted. eval reads
 * its display options from attributes and picks the search terms from the first source that yields
 * any: explicit term attributes, the current journal request's active search, a query attribute,
 * or the URL's query parameter. It renders the children into a buffer and, in text-only mode,
 * converts them to plain text. It then passes the result to a SearchResultHighlighter that is
 * cached in the scope's global variables under a key built from every setting.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.BasicTermHighlighter;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.Transformer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

public class Snippet extends Tag
{
	public Snippet(Configuration config)
	{
		super(config);
	}


	public static final String ATTR_TERM = "term";

	public static final String ATTR_QUERY = "query";

	public static final String ATTR_BEFORE_HIT = "beforeHit";

	public static final String ATTR_AFTER_HIT = "afterHit";

	public static final String ATTR_MAX_ADJACENT_WORDS = "maxAdjacentWords";

	public static final String ATTR_MAX_BETWEEN_WORDS = "maxBetweenWords";

	public static final String ATTR_MAX_RESULT_LENGTH = "maxResultLength";

	public static final String ATTR_BETWEEN_PARTS = "betweenParts";

	public static final String ATTR_FORCE_RESULT = "forceResult";

	public static final String ATTR_TEXT_ONLY = "textonly";

	public static final String ATTR_HIGHLIGHT = "highlight";

	/**
	 * Finds or creates the highlighter for one combination of settings, so equal settings share
	 * one instance. With terms a and b and all defaults, the key is "snippet.srh.[a,
	 * b].<b><i>.</i></b>.4.10. ... .500". A value of another type stored under that key leaves ret
	 * null, so it is overwritten with a new highlighter.
	 */
	private final SearchResultHighlighter getSearchResultHighlighter(Scope scope, String[] terms, String beforeHit, String afterHit, int maxAdjacentWords, int maxBetweenWords, String betweenParts, int maxResultLength)
	{
		SearchResultHighlighter ret = null;
		String key = "snippet.srh." + Arrays.toString(terms) + "." + beforeHit + "." + afterHit + "." + maxAdjacentWords + "." + maxBetweenWords + "." + betweenParts + "." + maxResultLength;
		try
		{
			ret = (SearchResultHighlighter)scope.getGlobalVariable(key);
		}
		catch (ClassCastException e)
		{
			// a foreign value under this key is replaced below
		}
		if (ret == null)
		{
			ret = new SearchResultHighlighter(terms, new BasicTermHighlighter(beforeHit, afterHit), maxAdjacentWords, maxBetweenWords, betweenParts, maxResultLength);
			scope.setGlobalVariable(key, ret);
		}
		return ret;
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		// When the attribute is absent, null is passed with the fallback: textonly falls back to
		// true and forceResult to false.
		boolean textonly = NativeTypeConversion.stringToBoolean(this.getAttributeValue(Snippet.ATTR_TEXT_ONLY, scope, null), true);
		boolean forceResult = NativeTypeConversion.stringToBoolean(this.getAttributeValue(Snippet.ATTR_FORCE_RESULT, scope, null), false);

		String[] terms = null;
		// Each term attribute supplies one term, evaluated in this scope and kept in attribute
		// order.
		Attribute[] attrs = getAttributesByName(Snippet.ATTR_TERM).toArray(new Attribute[0]);
		if (attrs != null && attrs.length > 0)
		{
			terms = new String[attrs.length];
			for (int i=0;i<attrs.length;i++)
			{
				terms[i] = attrs[i].eval(scope);
			}
		}
		else
		{
			// With no term attributes and highlight set to false, the term list is empty, so the
			// search and query sources are never read.
			if (!NativeTypeConversion.stringToBoolean(this.getAttributeValue(Snippet.ATTR_HIGHLIGHT, scope, null), true))
			{
				terms = new String[0];
			}
			else
			{

				// The active search of the current journal request takes priority over any query
				// attribute or URL parameter.
				CJournalRequest jreq = scope.getCurrentJournalRequest();
				if (jreq.getSearchActive())
				{
					SearchExpression expr = jreq.getSearch();
					if (expr != null)
					{
						terms = expr.getSearchTerms();
					}
				}
				// Still null when no search is active, when the expression is null, or when it
				// returned no term array.
				if (terms == null)
				{
					String query = this.getAttributeValue(Snippet.ATTR_QUERY, scope, null);
					if (query == null)
					{
						query = scope.getContext().getUrl().getParameter("query");
					}
					if (query != null)
					{
						// Double quotes are removed before splitting, so no term contains a quote
						// character.
						List<String> parts = FormUtil.splitStrings(FormUtil.removeChars(query, '"'));
						terms = parts.toArray(new String[parts.size()]);
					}
					else
					{
						terms = new String[0];
					}
				}
			}
		}
		// Markup defaults wrap each hit in bold italics; the numeric defaults are 4 adjacent
		// words, 10 between words and 500 result length.
		String beforeHit = this.getAttributeValue(Snippet.ATTR_BEFORE_HIT, scope, "<b><i>");
		String afterHit = this.getAttributeValue(Snippet.ATTR_AFTER_HIT, scope, "</i></b>");
		int maxAdjacentWords = NativeTypeConversion.stringToInt(this.getAttributeValue(Snippet.ATTR_MAX_ADJACENT_WORDS, scope, null), 4);
		int maxBetweenWords = NativeTypeConversion.stringToInt(this.getAttributeValue(Snippet.ATTR_MAX_BETWEEN_WORDS, scope, null), 10);
		String betweenParts = this.getAttributeValue(Snippet.ATTR_BETWEEN_PARTS, scope, " ... ");
		int maxResultLength = NativeTypeConversion.stringToInt(this.getAttributeValue(Snippet.ATTR_MAX_RESULT_LENGTH, scope, null), 500);

		// The children are buffered rather than written to out because the highlighter needs the
		// whole text at once.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		evalChildren(scope, pw);
		pw.flush();
		String result = sw.toString();
		if (textonly)
		{
			// The text is wrapped in a body element first unless it already has one, then passed
			// through the thread's plain-text transformer.
			result = Snippet.getTransformToTextHtml(result);
			result = ThreadLocalData.getPlainTextXformer().transform(result);
		}

		SearchResultHighlighter srh = getSearchResultHighlighter(scope, terms, beforeHit, afterHit, maxAdjacentWords, maxBetweenWords, betweenParts, maxResultLength);
		// The inverse of forceResult is passed as the highlighter's second argument.
		out.print(srh.highlightResult(result, !forceResult));
	}

	/**
	 * Returns the text unchanged if BODY_TAG_PATTERN matches anywhere in it; otherwise it wraps
	 * the whole text in a body element with space="true".
	 */
	private static final String getTransformToTextHtml(String text)
	{
		if (Transformer.BODY_TAG_PATTERN.matcher(text).find()) return text;
		return "<body space=\"true\">" + text + "</body>";
	}

}
