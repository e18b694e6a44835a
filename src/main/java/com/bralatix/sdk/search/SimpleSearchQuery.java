package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.SearchResultScorer;
import com.bralatix.sdk.util.NativeFulltextContentTokenizationUtil;
import com.bralatix.sdk.util.StringUtil;

import java.util.PrimitiveIterator;
import java.util.function.IntPredicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains everything needed for a search query where we don't want any dependency on
 * an external highly integrated search engine.  This is intended for filtering during
 * database queries or the like.
 */
public interface SimpleSearchQuery {
	/*
	 * This defines whether or not something in a query "counts" as actual text, as
	 * opposed to whitespace or separator characters.  For example, in the query
	 * "foo/bar", the token "/" is not actual text.
	 */
	public static final IntPredicate REAL_QUERY_CODEPOINT_FILTER =
			codePoint -> !StringUtil.isWhitespaceChar(codePoint, true) &&
			(!Character.isBmpCodePoint(codePoint) || 
					!NativeFulltextContentTokenizationUtil.isSeparator((char) codePoint));
					
	
	/**
	 * Text match helpers below compare against this text, using getMatchType.
	 */
	public Context getContext();
	public String getText();
	public default boolean hasText() {
		if (StringUtils.isBlank(getText())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns <code>true</code> if this query contains any significant part of text,
	 * as opposed to characters that are actually white spaces or punctuation which
	 * don't have real weight in our search.
	 */
	public default boolean hasRealText() {
		String text = getText();
		// A whitespace-only string is not empty and still reaches the code point scan, which
		// rejects it.
		if (StringUtils.isEmpty(text)) {
			return false;
		}
		// Supplementary code points always count as real text because the separator check takes a
		// single char.
		return text.codePoints().anyMatch(REAL_QUERY_CODEPOINT_FILTER);
	}
	
	/**
	 * Returns <code>true</code> if this query contains at least two significant characters,
	 * not counting white spaces or separators.
	 */
	public default boolean hasSubstantialText() {
		String text = getText();
		if (StringUtils.isEmpty(text)) {
			return false;
		}
		// Stops after two real code points, e.g. "a/b" is substantial but "a /" is not.
		PrimitiveIterator.OfInt codePoints = text.codePoints().filter(REAL_QUERY_CODEPOINT_FILTER).iterator();
		if (codePoints.hasNext()) {
			codePoints.next();
			return codePoints.hasNext();
		}
		return false;
	}
	
	/**
	 * Returns the match type used to compare candidate text with the query text.
	 */
	public default TextSearchMatchType getMatchType() {
		return TextSearchMatchType.CONTAINS_IN_ORDER;
	}
	
	public int getMaxResults();
	public default GetProperty getProperties() {
		return SimpleProperties.emptyGetProperty(); 
	}
	public default boolean skipSorting() {
		// Off unless the properties contain a "skipSorting" value.
		return SimpleProperties.loadBoolean(getProperties(), "skipSorting");
	}
	
	public default boolean textMatches(String candidateText) {
		return getMatchType().matches(candidateText, getText());
	}
	
	public default boolean textMatchesCaseSensitive(String candidateText) {
		return getMatchType().matches(candidateText, getText(), true);
	}
	
	/**
	 * Returns false for an empty argument list.
	 */
	public default boolean textMatchesAny(String... candidateTexts) {
		for (String candidateText : candidateTexts) {
			if (textMatches(candidateText)) {
				return true;
			}
		}
		return false;
	}

	public default boolean textMatchesAnyCaseSensitive(String... candidateTexts) {
		for (String candidateText : candidateTexts) {
			if (textMatchesCaseSensitive(candidateText)) {
				return true;
			}
		}
		return false;
	}
	
	public default SearchResultScorer<Object> getSimpleTextMatchingScorer() {
		return CommonScoring.getOrLoadSimpleFilteringScorer(getContext(), getText());
	}	

	public default SearchResultScorer<Object> getAdvancedTextMatchingScorer() {
		return CommonScoring.getOrLoadAdvancedFilteringScorer(getContext(), getText());
	}	
}
