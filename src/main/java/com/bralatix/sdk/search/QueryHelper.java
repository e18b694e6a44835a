package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.SearchExpressionBuilder;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * An implementation provides utility methods for working with search queries.
 *
 */
public interface QueryHelper
{
	public static enum QueryTextModificationMode
	{
		/**
		 * The text of the query part is to be used as-is without being modified.
		 */
		NONE,

		/**
		 * The text of the query part is to be used after its text is escaped.
		 */
		ESCAPE,

		/**
		 * The text of the query part is to be quoted.
		 */
		QUOTE;
	}

	/**
	 * Returns a quoted string that represents a literal for use in a query.
	 *
	 * @param s a string to use as a literal string for use in a query
	 * @return a quoted string
	 */
	default public String getSafeLiteralQueryText(final String s) {
		// Null or already-quoted text is returned as-is, so a literal is never double-quoted.
		if ((s != null) && !StringUtil.isSingleOrDoubleQuoted(s)) {
			return getQuotedLiteral(s);
		}

		return s;
	}

	/**
	 * Returns a query part modified as needed for embedding it into a query expression.
	 *
	 * @param s a string of a query expression
	 * @return a modified string
	 */
	default public String getSafeQueryPart(final String s)
	{
		// The switch covers every mode, so a newly added mode will fail to compile here until it
		// is handled.
		return switch (getQueryPartModificationMode(s))
		{
			case NONE -> s;
			case ESCAPE -> getEscapedText(s);
			case QUOTE -> getQuotedLiteral(s);
		};
	}

	/**
	 * Returns a mode for modifying the given text of a query part as needed for embedding it into a query expression.
	 *
	 * @param s a string of a query expression
	 * @return a mode for modifying the text of the query part
	 */
	default public QueryTextModificationMode getQueryPartModificationMode(final String s)
	{
		// Text that is null or already wrapped in single or double quotes is passed through
		// unchanged. The keyword check comes first, so a bare OR is quoted as a literal rather
		// than escaped.
		if ((s != null) && !StringUtil.isSingleOrDoubleQuoted(s))
		{
			if (isKeywordOrSymbol(s))
			{
				return QueryTextModificationMode.QUOTE;
			}
			else if (containsSpecialCharacters(s))
			{
				return QueryTextModificationMode.ESCAPE;
			}
		}

		return QueryTextModificationMode.NONE;
	}

	/**
	 * Returns a string with applied so-called escaping to the given string to avoid interpretation of the text in
	 * a query expression. (The reason for doing it is that a string of a query expression is not meant to be interpreted literally.)
	 *
	 * @param s a string of a query expression
	 * @return a modified string
	 */
	default public String getEscapedText(final String s)
	{
		return StringEscapeUtil.escapeChars(s, ':');	// use ':' because it is used as an operator in the search expression
	}

	/**
	 * Returns a field name scoping a search query for a custom default query in the configured search authentication.
	 *
	 * @param searchScope a scope name of a custom query to use in response to a search query
	 * @return a field name or {@code null} if there is none
	 */
	default public String getUseFieldName(final String searchScope)
	{
		// The suggestion scope always maps to the title field. Blank scopes and the generic scope
		// names are matched case-insensitively and yield null, meaning no field scoping.
		if ("suggestion".equalsIgnoreCase(searchScope)) {
			return "title";
		}

		if (StringUtils.isBlank(searchScope) || Strings.CI.equalsAny(searchScope, "content", "all", "any", "item", "items", "snippet"))	// TODO tbd: handle prefixes ("only " and "any ")?
		{
			return null;
		}

		return searchScope;
	}

	/**
	 * Returns a string for a safe query part of a search query.
	 *
	 * @param fieldName a scope of the query which to use in case of using a field scope of the query or {@code null} if none
	 * @param queryText a query part to be used in the returned safe query part
	 * @param requestedWildcardMode a mode of how to handle wildcard characters at the beginning or end of the search query
	 * @param isFirstPart whether the given query part is a first part in the query in which context the returned query part must be used
	 * @param isLastPart whether the given query part is a last part in the query in which context the returned query part must be used
	 * @return a safe query part of a search query within a single or double quote
	 */
	default public String getSafeQueryPart(final String fieldName, String queryText,
			final SearchQuery.WildcardMode requestedWildcardMode, final boolean isFirstPart, final boolean isLastPart)
	{
		// Quoted parts are taken verbatim, with no escaping and no wildcard handling. Unquoted
		// parts are escaped first, so the wildcard characters added by the mode are not escaped
		// themselves.
		if (!StringUtil.isSingleOrDoubleQuoted(queryText)) {
			queryText = requestedWildcardMode.apply(getEscapedText(queryText), isFirstPart, isLastPart);
		}

		// A null field name leaves the part unscoped. Otherwise, for a field title and a part foo,
		// the result is title:foo.
		return (fieldName == null) ? queryText : fieldName + ":" + queryText;
	}

	/**
	 * @param labelNames label names to filter for
	 * @return a filter object encoded according to the {@code any} encoding
	 */
	default public SearchFilter createAnyLabelNameFilter(final Collection<? extends LabelName> labelNames)
	{
		// The iterator supplier is called when the encoding is produced, so the collection is read
		// then rather than copied now; its label ids are encoded as strings.
		return new SimpleSearchFilter(SearchFilter.createAnyEncoding("label", () ->
			labelNames.stream().mapToLong(LabelName::getId).mapToObj(NativeTypeConversion::longToString).iterator()));
	}

	default public String getConjunctionQuery(final List<String> terms)
	{
		return SearchExpressionBuilder.StandardBinaryOperator.AND.getInfixOperandJoiner().join(terms);
	}

	default public String getDisjunctionQuery(final List<String> terms)
	{
		return SearchExpressionBuilder.StandardBinaryOperator.OR.getInfixOperandJoiner().join(terms);
	}

	/**
	 * Returns a query that consists of all terms that must match for queries in conjunctive normal form (CNF).
	 * <p>Note: An implementing class should ensure that each term is parenthesized if necessary before adding it. A term
	 * usually is already parenthesized, hence, the logic to check the need for parentheses is omitted here.
	 *
	 * @param textTerms a list of query terms for forming a conjunction; the list should be ordered by most selective term first
	 * @return a query that consists of all given terms that must match
	 */
	default public String getLiteralTextConjunctionQuery(final List<String> textTerms)
	{
		return getLiteralJoinedWithOperator(textTerms, SearchExpressionBuilder.StandardBinaryOperator.AND);
	}

	/**
	 * Returns a query that consists of at least one term that must match for queries in disjunctive normal form (DNF).
	 * <p>Note: An implementing class should ensure that each term is parenthesized if necessary before adding it. A term
	 * usually is already parenthesized, hence, the logic to check the need for parentheses is omitted here.
	 *
	 * @param textTerms a list of query terms for forming a disjunction
	 * @return a query that consists of a least one term that must match
	 */
	default public String getLiteralTextDisjunctionQuery(final List<String> textTerms)
	{
		return getLiteralJoinedWithOperator(textTerms, SearchExpressionBuilder.StandardBinaryOperator.OR);
	}

	/**
	 * Returns a lazy collection of terms for building a search query where each term represents either a disjunction
	 * or a single or a quoted term. The given search query text has two or more parenthesized parts each of which
	 * represents a disjunction of terms joined with 'OR' and each such disjunction is separated by a space. Thus,
	 * the text of the search query is a conjunction of these disjunctions.
	 * <p>Hint: This form is called conjunctive normal form and has importance for filling a suggestion box as it allows
	 * to use a very selective query first and giving a disjunction a chance to cover a suggested term if that is missing
	 * to get suggested (due to a lack of suggestions for the most selective query).
	 *
	 * @param context a {@link Context} object specifying the performed operation
	 * @param queryText a search query text in conjunctive normal form
	 * @return an empty collection if the given search query text is {@code null} or a collection of query terms
	 */
	public List<? extends List<String>> getConjunctionOfDisjunctionPermutations(final Context context, final String queryText);

	/**
	 * Returns whether the given text is one of the query keywords or operators.
	 *
	 * @param text a text to test
	 * @return {@code true} if it is one of the query keywords or operators
	 */
	default public boolean isKeywordOrSymbol(final String text)
	{
		// Keywords are matched case-insensitively against the whole text, so "or" counts but
		// "order" does not.
		if (StringUtils.isEmpty(text)) {
			return false;
		}

		// TODO add more keywords and symbols
		else if (SearchExpressionBuilder.StandardBinaryOperator.OR.getKeyword().equalsIgnoreCase(text))	// TODO can these checks be move to the callers?
		{
			return true;
		}
		else if (SearchExpressionBuilder.StandardBinaryOperator.AND.getKeyword().equalsIgnoreCase(text))
		{
			return true;
		}
		else if (SearchExpressionBuilder.OPERATOR_NOT.getKeyword().equalsIgnoreCase(text))
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns whether the given query text contains one or more special characters.
	 *
	 * @param queryText a query text that might contain special characters
	 * @return {@code true} if it contains one or more special characters
	 */
	default public boolean containsSpecialCharacters(final String queryText)
	{
		// TODO use more than one special character
		return Strings.CS.contains(queryText, ":");
	}

	/**
	 * Returns a field-scoped query term with the given value as a quoted literal based on the given field name and value.
	 *
	 * @param fieldName a name of a field to search in for its given value
	 * @param value a value to search for
	 * @return a field-scoped query term for the value
	 */
	default public String createLiteralFieldScopedQueryTerm(final String fieldName, final String value)
	{
		return fieldName + ":" + getQuotedLiteral(value);
	}

	/**
	 * Returns a quoted string that represents a literal based on the given value.
	 *
	 * @param value a value to use the escaped double quotes in the returned literal
	 * @return a quoted literal for the given value
	 */
	default public String getQuotedLiteral(final String value)
	{
		// Embedded double quotes are escaped so that the literal cannot end early. Example: a"b
		// becomes "a\"b" if escapeChars prefixes a backslash.
		return "\"" + StringEscapeUtil.escapeChars(value, '"') + "\"";
	}

	/**
	 * Splits a simple query into terms on spaces, tabs and the characters & + , - = |, keeping
	 * double-quoted runs together with their quotes. Example: a b "c d" yields [a, b, "c d"]. A
	 * null query yields an empty list; an empty or all-separator query yields an empty list too.
	 */
	default public List<String> splitSimpleTextQuery(final String sq)
	{
		if (sq == null) {
			return Collections.emptyList();
		}

		final List<String> parts = new ArrayList<>();
		final char chars[] = sq.toCharArray();
		final int len = chars.length;
		int start = 0;
		char quoteChar = 0;

		for (int i=0; i<len; ++i)
		{
			switch (chars[i])
			{
				case '"' :
				{
					if (quoteChar == 0)
					{
						if (start != i) {
							parts.add(String.valueOf(chars, start, i - start));
						}

						start = i + 1;
						// Only the double quote opens a quoted run, so quoteChar is either 0 or
						// '"'.
						quoteChar = chars[i];
					}
					else if (quoteChar == chars[i])
					{
						if (start != i) {
							// An empty pair of quotes adds nothing, because start equals i.
							parts.add(quoteChar + String.valueOf(chars, start, i - start) + quoteChar);
						}

						start = i + 1;
						quoteChar = 0;
					}

					break;
				}
				case ' ' :
				case '\t' :
				case '&' :	// Ampersand (&): 26
				case '+' :	// Plus Sign (+): 2B
				case ',' :
				case '-' :	// Hyphen-Minus (-): 2D
				case '=' :	// Equals Sign (=): 3D
				case '|' :	// Vertical Line (|): 7C
				{
					// skip separating characters within quotation marks
					if (quoteChar != 0) {
						break;
					}

					if (start != i) {
						parts.add(String.valueOf(chars, start, i - start));
					}

					start = i + 1;

					break;
				}
			}
		}

		// Whatever follows the last separator is trimmed and added. If a quote was opened but
		// never closed, a closing quote is appended, so "ab becomes "ab" with both quotes kept.
		// Example: x "y z gives [x, "y z"].
		if (start < len)
		{
			String part = StringUtil.getTrimmedString(chars, start, len - start);

			if (!part.isEmpty())
			{
				if (quoteChar != 0) {
					part = quoteChar + part + quoteChar;
				}

				parts.add(part);
			}
		}

		return parts;
	}

	/**
	 * Returns a list of safe query parts according to the given search scope and fulltext query.
	 *
	 * @param searchScope a search scope
	 * @param fulltextQueryText a string of a fulltext search
	 * @param requestedWildcardMode a mode of how to handle wildcard characters at the beginning or end of the search query
	 * @return a list of safe query parts of a search query with each part within a single or double quote
	 */
	default public List<String> getQueryPartsFromFulltextQuery(
			final String searchScope, final String fulltextQueryText, final SearchQuery.WildcardMode requestedWildcardMode)
	{
		final String fieldName = getUseFieldName(searchScope);
		final List<String> separatedParts = splitSimpleTextQuery(fulltextQueryText);
		final Iterator<String> separatedPartsIter = separatedParts.iterator();
		final List<String> fulltextParts = new ArrayList<>(separatedParts.size());
		boolean isFirstPart = true;

		while (separatedPartsIter.hasNext())
		{
			final String part = separatedPartsIter.next();
			// The last-part flag is read from the iterator after next(), so a one-element list is
			// both first and last.
			fulltextParts.add(getSafeQueryPart(fieldName, part, requestedWildcardMode, isFirstPart, !separatedPartsIter.hasNext()));

			if (isFirstPart) {
				isFirstPart = false;
			}
		}

		return fulltextParts;
	}

	/**
	 * Returns a text of a search query based on the specified search scope.
	 *
	 * @param searchScope a search scope
	 * @param queryText a search query text
	 * @param requestedWildcardMode a mode of how to handle wildcard characters at the beginning or end of the search query
	 * @param caseSensitive whether to return a query text for case-sensitive search mode
	 * @return a query text for the given search scope and arguments
	 */
	// TODO handle query parentheses
	// TODO handle range queries
	public default String createTextQuery(final String searchScope, final String queryText,
			final SearchQuery.WildcardMode requestedWildcardMode, final boolean caseSensitive)
	{
		// Blank or null text is returned unchanged, so null stays null rather than becoming an
		// empty string.
		if (StringUtils.isBlank(queryText)) {
			return queryText;
		}

		final String fieldName = getUseFieldName(searchScope);
		final List<String> parts = splitSimpleTextQuery(queryText);
		final Iterator<String> partsIter = parts.iterator();
		final List<String> safeParts = new ArrayList<>(parts.size());
		boolean isFirstPart = true;

		while (partsIter.hasNext())
		{
			final String part = partsIter.next();
			safeParts.add(getSafeQueryPart(fieldName, part, requestedWildcardMode, isFirstPart, !partsIter.hasNext()));

			if (isFirstPart) {
				isFirstPart = false;
			}
		}

		// Parts are joined with single spaces, so no explicit operator is placed between them.
		return StringUtil.join(safeParts, ' ');
	}

	/**
	 * Returns a search type to be used within a search query according to the given search operation.
	 *
	 * @param descOperation an operation description of a search operation
	 * @return a search type for a search query
	 */
	public default String getSearchType(final String descOperation)
	{
		// A switch on a String would normally throw on null; the case null label makes null map to
		// "s" instead.
		return switch (descOperation)
		{
			case "title", "content", "suggestion" -> "adv";
			case null, default -> "s";
		};
	}

	/**
	 * Returns a query with the literal terms from the given list joined by the given operator.
	 * <p>
	 * Note: Each term is checked for the need for quoting and escaped accordingly.
	 *
	 * @param literalTerms a list of literal terms to join with the given operator
	 * @param operator a binary operator to join the given literal terms with
	 * @return a text of a search query with the terms joined via the given operator
	 */
	default String getLiteralJoinedWithOperator(final List<String> literalTerms,
			final SearchExpressionBuilder.StandardBinaryOperator operator)
	{
		// An empty or null list gives an empty query. A single term is returned without the
		// operator joiner; otherwise each term is quoted unless it is already quoted.
		return switch (CollectionsUtil.size(literalTerms))
		{
			case 0 -> "";
			case 1 -> getSafeLiteralQueryText(literalTerms.get(0));
			default -> operator.getInfixOperandJoiner().join(literalTerms.stream().map(s -> getSafeLiteralQueryText(s)).iterator());
		};
	}

	/**
	 * Returns a search filter that results in items not related to any goal.
	 *
	 */
	SearchFilter getFilterNoGoal();

	/**
	 * Returns a search filter that results in this member's items related to the given goal.
	 *
	 */
	SearchFilter getFilterSpecificGoal(TractionId goalId);

	/**
	 * Returns a search filter that results in this member's and any member's items related to the given goal or none.
	 *
	 */
	SearchFilter getFilterSpecificGoalOrNoGoal(TractionId goalId);

	/**
	 * Returns a list of search filters based on a given specification.
	 *
	 * @param context a {@link Context} object specifying the performed operation
	 * @param filtersSpec a filter specification string based on a search filter definition
	 * @return a list of search filters
	 */
	default List<? extends SearchFilter> getSearchFilters(final Context context, final String filtersSpec)
	{
		// Returns null rather than an empty list for blank specifications, so callers must check
		// for null.
		if (StringUtils.isBlank(filtersSpec)) {
			return null;
		}

		final SearchFilterSet filters = context.getSdkFactory().createSearchFilterSet(filtersSpec);

		return filters.getFilters();
	}
}
