package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.BasicTermHighlighter;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.NativeFulltextSearchUtil;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.SimpleStaticSnippetSize;
import com.bralatix.sdk.util.StandardSearchResultHighlighter;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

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
 * A tag for extracting useful snippets from a given input of text given terms to search for.
 * 
 * The following attributes are supported:
 * <dl>
 *  <dt>inputFormat</dt><dd>Input text source format.  Default = TextFormat.TEXT_ONLY_WITH_ENTITIES,
 *  or TextFormat.HTML if "textonly" is false.</dd>
 *  <dt>outputFormat</dt><dd>Output text format.  Default = TextFormat.TEXT_ONLY_WITH_ENTITIES,
 *  or TextFormat.HTML if "textonly" is false.</dd>
 *  <dt>beforeHit</dt><dd>Text to insert before a hit.  Default = "&lt;b&gt;&lt;i&gt;" if TextFormat.HTML or
 *  TextFormat.TEXT_ONLY_WITH_ENTITIES, otherwise empty.</dd>
 *  <dt>afterHit</dt><dd>Text to insert after a hit.  Default = "&lt;/i&gt;&lt;/b&gt;" if TextFormat.HTML or
 *  TextFormat.TEXT_ONLY_WITH_ENTITIES, otherwise empty.</dd>
 *  <dt>forceResult</dt><dd>Whether to still generate a result if no terms are found.  
 * 	Default = false.</dd>
 *  <dt>maxAdjacentWords</dt><dd>See {@link SearchResultHighlighter}}.  Default = 4.</dd>
 *  <dt>maxBetweenWords</dt><dd>See {@link SearchResultHighlighter}}.  Default = 10.</dd>
 *  <dt>betweenParts</dt><dd>Text to insert between different snippets. See {@link SearchResultHighlighter}}.
 *  Default = " ... ".</dd>
 *  <dt>maxResultLength</dt><dd>Maximum result length.
 * 	See {@link SearchResultHighlighter}}.  Default = 500.</dd>
 * </dl>
 * 
 * And any number of SDL attribute:
 * <dl>
 * 	<dt>term</dt><dd>a query term to match against. If term attribute is not specified, then the method will
 * try to extract terms from the Search, else it falls back to the "query" attribute or the URL.</dd>
 * </dl>
 * 
 */

public class SnippetTag extends FilterTag {
	public SnippetTag(Configuration config) {
		super(config);
	}


	/** optional SDL attribute to specify the search terms to search for */
	public static final String ATTR_TERM = "term";
	
	/** attribute representing "query" passed in URL */
	public static final String ATTR_QUERY = "query";

	/** attribute to specify the tokens to insert before a found term */
	public static final String ATTR_BEFORE_HIT = "beforeHit";

	/** attribute to specify the tokens to insert after a found term */
	public static final String ATTR_AFTER_HIT = "afterHit";
	
	public static final String ATTR_MAX_ADJACENT_WORDS = "maxAdjacentWords";
	
	public static final String ATTR_MAX_BETWEEN_WORDS = "maxBetweenWords";
	
	public static final String ATTR_MAX_RESULT_LENGTH = "maxResultLength";
	
	public static final String ATTR_BETWEEN_PARTS = "betweenParts";

	public static final String ATTR_FORCE_RESULT = "forceResult";
	
	public static final String ATTR_COLLAPSE_WHITESPACE = "collapseWhitespace";
	
	/** text only flag */
	public static final String ATTR_TEXT_ONLY = "textonly";
	
	/** whether to highlight or not */
	public static final String ATTR_HIGHLIGHT = "highlight";
	
	public static final String ATTR_INPUT_FORMAT = "inputFormat";

	public static final String ATTR_OUTPUT_FORMAT = "outputFormat";

	
	
	/** Immutable configuration created for each unique
	 * combination of term lists and highlighter parameters.
	 * 
	 * The highlighter built from it is stored as a soft reference in the Context's shared data.
	 *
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
		
		public SearchResultHighlighterSupplier(final Context context, List<String> terms, String beforeHit, String afterHit, 
				int maxAdjacentWords, int maxBetweenWords, String betweenParts, int maxResultLength) {
			// Null strings are rejected here, so equals, hashCode and toString never meet a null
			// field.
			Objects.requireNonNull(context, "Context");
			Objects.requireNonNull(terms, "terms");
			Objects.requireNonNull(beforeHit, "before hit");
			Objects.requireNonNull(afterHit, "after hit");
			Objects.requireNonNull(betweenParts, "between parts");
			
			this.context = context;
			// The list is stored as passed in; create() copies it only when the highlighter is
			// built.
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
			StringBuilder ret = new StringBuilder(100);
			Joiner joiner = FormUtil.getNullSkippingJoiner(',');
		
			ret.append("Snippet SearchResultHighlighterSupplier:{[");
			joiner.appendTo(ret, terms);
			ret.append("],");
			joiner.appendTo(ret, Arrays.asList(
					StringUtils.defaultString(beforeHit),
					StringUtils.defaultString(afterHit),
					maxAdjacentWords,
					maxBetweenWords,
					betweenParts,
					maxResultLength));
			ret.append('}');
			return ret.toString();
		}

		@Override
		public final boolean equals(Object other) {
			if (!(other instanceof SearchResultHighlighterSupplier)) {
				return false;
			}
			
			SearchResultHighlighterSupplier otherParams = (SearchResultHighlighterSupplier) other;
			
			if (Objects.equals(this.terms, otherParams.terms)
					&& Objects.equals(this.beforeHit, otherParams.beforeHit)
					&& Objects.equals(this.afterHit, otherParams.afterHit)
					&& this.maxAdjacentWords == otherParams.maxAdjacentWords
					&& this.maxBetweenWords == otherParams.maxBetweenWords
					&& Objects.equals(this.betweenParts, otherParams.betweenParts)
					&& this.maxResultLength == otherParams.maxResultLength) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public final int hashCode() {
			// Must use the same fields as equals.
			return Objects.hash(terms, beforeHit, afterHit, maxAdjacentWords, maxBetweenWords, betweenParts, maxResultLength);
		}
		
		/** Retrieve a possibly-mapped, soft-reference instance.  Updates the map with a new instance if the previous one has expired.
		 * 
		 */
		@Override
		public final SearchResultHighlighter get() {
			// The key spells out every setting, so only equal suppliers map to the same entry.
			return this.context.getSharedData().getOrCreateAndPutSoft(cacheKey(), 
					SearchResultHighlighter.class, this::create);
		}
		
		private final String cacheKey() {
			StringBuilder key = new StringBuilder("_SearchResultHighlighter_").append(terms.size()).append(':');
			List<String> parts = new ArrayList<>(terms);
			parts.addAll(Arrays.asList(beforeHit, afterHit, betweenParts));
			for (String part : parts) {
				key.append(part == null ? "-" : part.length() + ";" + part).append(';');
			}
			return key.append(maxAdjacentWords).append(':').append(maxBetweenWords).append(':').append(maxResultLength).toString();
		}
		
		private final SearchResultHighlighter create() {
			return StandardSearchResultHighlighter.createInstance(
					ImmutableList.copyOf(terms),
					new BasicTermHighlighter(beforeHit, afterHit),
					new SimpleStaticSnippetSize(maxResultLength, maxAdjacentWords, maxBetweenWords),
					betweenParts);
		}
	}

	// ======


	/** Build a highlighter supplier from the tag's attributes.
	 * 
	 * @return the supplier, never null
	 */
	public static final SearchResultHighlighterSupplier getSearchResultHighlighterSupplierFromAttributes(
			Tag tag, Scope scope, TextFormat outputFormat) {
		
		List<String> terms = getTermsFromAttributesOrDefaultSource(tag, scope);
				
		String beforeHit = 
			tag.getAttributeValue(ATTR_BEFORE_HIT, scope);
		String afterHit =
			tag.getAttributeValue(ATTR_AFTER_HIT, scope);
		// For HTML-like output, both markers are replaced with "<b><i>" and "</i></b>" when either
		// one is missing, so that a lone open tag is never left unclosed.
		if (outputFormat == TextFormat.HTML || outputFormat == TextFormat.TEXT_ONLY_WITH_ENTITIES) {
			if (beforeHit == null || afterHit == null) {
				beforeHit = "<b><i>";
				afterHit = "</i></b>";
			}
		} else {
			// For other formats, each missing marker becomes empty on its own.
			if (beforeHit == null) {
				beforeHit = "";
			}
			if (afterHit == null) {
				afterHit = "";
			}
		}
		
		// Defaults: 4 adjacent words, 10 between words, 500 for the result length, and " ... "
		// between parts.
		int maxAdjacentWords = NativeTypeConversion.stringToInt(
				tag.getAttributeValue(ATTR_MAX_ADJACENT_WORDS, scope), 4);
		int maxBetweenWords = NativeTypeConversion.stringToInt(
				tag.getAttributeValue(ATTR_MAX_BETWEEN_WORDS, scope), 10);
		String betweenParts = tag.getAttributeValue(ATTR_BETWEEN_PARTS, scope, " ... ");
		int maxResultLength = NativeTypeConversion.stringToInt(
				tag.getAttributeValue(ATTR_MAX_RESULT_LENGTH, scope), 500);
	
		// create the configuration
		return new SearchResultHighlighterSupplier(
				scope.getContext(), terms, beforeHit, afterHit, maxAdjacentWords, maxBetweenWords, betweenParts, maxResultLength);
	}
	
	/**
	 * Term sources in order: "term" attributes, then an active search, then the "query" attribute,
	 * then the URL "query" parameter.
	 */
	public static final List<String> getTermsFromAttributesOrDefaultSource(Tag tag, Scope scope) {

		// if "term" attributes exist, use it as the search source for the snippet
		Attribute[] termAttrs = tag.getAttributesByName(ATTR_TERM).toArray(new Attribute[0]);
		if (ArrayUtils.isNotEmpty(termAttrs)) {
			// Blank terms are dropped and the rest are trimmed. Collecting into a Set removes
			// duplicates but leaves the order unspecified, so equal term sets can give lists that
			// are not equal and so different cache keys.
			Set<String> fromTermAttributes = Arrays.stream(termAttrs)
								.map(termAttr -> termAttr.eval(scope))
								.filter(StringUtils::isNotBlank)
								.map(String::trim)
								.collect(Collectors.toSet());
			// Once any "term" attribute exists, it returns even if every term was blank, and
			// "highlight" is never consulted.
			return ImmutableList.copyOf(fromTermAttributes);
		}
		
		// We handle "highlight" as a terms source attribute
		boolean highlight = NativeTypeConversion.stringToBoolean(
				tag.getAttributeValue(ATTR_HIGHLIGHT, scope), true);
		// highlight="false" gives no terms, and it defaults to true.
		if (!highlight) {
			return ImmutableList.of();
		}

		CJournalRequest jreq = scope.getCurrentJournalRequest();

		// try to pull search terms from an active search 
		if (jreq.getSearchActive()) {
			SearchExpression expr = jreq.getSearch();
			if (expr != null) {
				return expr.getSearchTerms();
			}
		}
		
		// Fall back to the "query" attribute as source of words to highlight
		// if it's provided.
		String query = tag.getAttributeValue(ATTR_QUERY, scope);
		
		// Fall back to the "query" parameter of the request URL
		if (query == null) {
			query = scope.getContext().getUrl().getParameter("query");
		}
		// A blank query yields an empty term list.
		if(StringUtils.isNotBlank(query)) {
			return NativeFulltextSearchUtil.getQueryPartsFromFulltextQuery(query, SearchQuery.WildcardMode.NONE);
		}
		
		// no terms found
		return ImmutableList.of();
	}
	
	@Override
	public final String applyFilter(Scope scope, String evalChildrenResult) {
		TextFormat inputFormat = getInputFormat(scope);
		TextFormat outputFormat = getOutputFormat(scope);
		// Options read their attributes lazily, each time the highlighter asks for them.
		SearchResultHighlighter.Options options = getOptions(scope);

		SearchResultHighlighter highlighter = getOrCreateSearchResultHighlighter(scope, outputFormat);

		// Reached only when a subclass supplier returns null; the default supplier never does.
		if (highlighter == null) {
			// No highlighter available; just return input unmodified
			Debug.logWarning(Debug.sdl, new ConfigurationException("Missing or invalid SearchResultHighlighter parameters?"),
					"Failed to retrieve a SearchResultHighlighter to apply for this snippets tag");
			return evalChildrenResult;
		}

		// The child output is passed as a single-element list of text.
		return highlighter.getHighlightedText(ImmutableList.of(evalChildrenResult), inputFormat, outputFormat, options);
	}

	/**
	 * 
	 * @return A configured supplier. Caching policy is up to your implementation; e.g., you may generate
	 * a new one on each call, with its own internal caching of a single highlighter, etc.
	 */
	protected SearchResultHighlighterSupplier getSearchResultHighlighterSupplier(Scope scope, TextFormat outputFormat) {
		// Subclasses may override this to change how suppliers are cached or built.
		SearchResultHighlighterSupplier supplier = getSearchResultHighlighterSupplierFromAttributes(scope, outputFormat);
		return supplier;
	}

	protected final SearchResultHighlighterSupplier getSearchResultHighlighterSupplierFromAttributes(Scope scope, TextFormat outputFormat) {
		return getSearchResultHighlighterSupplierFromAttributes(this, scope, outputFormat);
	}

	protected final List<String> getTermsFromAttributesOrDefaultSource(Scope scope) {
		return getTermsFromAttributesOrDefaultSource(this, scope);
	}
	
	private final SearchResultHighlighter getOrCreateSearchResultHighlighter(Scope scope, TextFormat outputFormat) {
		SearchResultHighlighterSupplier supplier = getSearchResultHighlighterSupplier(scope, outputFormat);
		if (supplier == null) {
			return null;
		} else {
			return supplier.get();
		}
	}
	
	/**
	 * Get the input format from the optional SDL attribute "inputFormat", or else
	 * from the optional SDL attribute "textonly", which defaults to "true".
	 * 
	 * @param scope
	 *            Scope.
	 * @return TEXT_ONLY_WITH_ENTITIES or HTML unless "inputFormat" is given.
	 */
	protected TextFormat getInputFormat(Scope scope) {
		TextFormat format = ObjectsUtil.enumFromString(TextFormat.class,getAttributeValue(ATTR_INPUT_FORMAT, scope), null);
		if(format != null) {
			return format;
		}
		
		// "textonly" defaults to true, so with no attributes the input is TEXT_ONLY_WITH_ENTITIES.
		if (NativeTypeConversion.stringToBoolean(
				getAttributeValue(ATTR_TEXT_ONLY, scope), true)) {
			return TextFormat.TEXT_ONLY_WITH_ENTITIES;
		} else {
			return TextFormat.HTML;
		}
	}

	/**
	 * Get the output format from the optional SDL attribute "outputFormat", or else
	 * from the optional SDL attribute "textonly", which defaults to "true".
	 * 
	 * @param scope
	 *            Scope.
	 * @return TEXT_ONLY_WITH_ENTITIES or HTML unless "outputFormat" is given.
	 */
	protected TextFormat getOutputFormat(Scope scope) {
		TextFormat format = ObjectsUtil.enumFromString(TextFormat.class,getAttributeValue(ATTR_OUTPUT_FORMAT, scope), null);
		if(format != null) {
			return format;
		}
		
		// Shares "textonly" with the input format, so the two formats change together unless set
		// explicitly.
		if (NativeTypeConversion.stringToBoolean(
				getAttributeValue(ATTR_TEXT_ONLY, scope), true)) {
			return TextFormat.TEXT_ONLY_WITH_ENTITIES;
		} else {
			return TextFormat.HTML;
		}
	}
	
	private final SearchResultHighlighter.Options getOptions(final Scope scope) {
		// The anonymous class keeps the scope, so options should only be used while that scope is
		// still valid.
		return new SearchResultHighlighter.Options() {
			@Override
			public final boolean shouldStillGenerateResultOnNoHits() {
				return shouldForceResult(scope);
			}
			
			@Override
			public final boolean collapseWhitespaceInInput() {
				return shouldCollapseInputWhitespace(scope);
			}
		};
	}
	
	
	/**
	 * Get the option from the optional SDL attribute "forceResult",
	 * or if it is not provided, default to "false".
	 * 
	 * @param scope
	 *            Scope.
	 * @return true if should force result.
	 */
	protected boolean shouldForceResult(Scope scope) {
		return NativeTypeConversion
		.stringToBoolean(getAttributeValue(ATTR_FORCE_RESULT, scope), false);
	}
	
	/** Whether to collapse whitespace in the input, from the optional SDL attribute "collapseWhitespace".
	 * 	Default = false
	 */
	protected boolean shouldCollapseInputWhitespace(Scope scope) {
		return NativeTypeConversion
		.stringToBoolean(getAttributeValue(ATTR_COLLAPSE_WHITESPACE, scope), false);
	}
}
