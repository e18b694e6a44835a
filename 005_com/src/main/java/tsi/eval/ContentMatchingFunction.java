/*
 * Builds leaf nodes of a search expression tree that test whether an item's text contains a search
 * string. The raw string is classified once into a match type (literal, phrase, word prefix, word
 * suffix or exact word). It is then stripped of that type's marker and, when case is ignored, of
 * quotes and backslashes and lowercased; the raw and stripped forms are both kept. Evaluation
 * passes a lazily created inner adapter to the entry info, which finds matching items through it;
 * the adapter reads the outer object's fields and keeps the journal request from its first
 * creation. Cost estimates depend on whether the journal can use its full-text index for that
 * adapter.
 */
package tsi.eval;

import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.util.NativeFulltextSearchUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.search.NativeFulltextQuery;

import java.util.Objects;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsColonLabel;
import tsi.sdk.JournalRequest_;

public final class ContentMatchingFunction extends Function {

	
	public static final Function createInstanceForContentFilter(final Context context, final SearchFilterTerm t) {
		return createInstanceForSearchFilterTerm(context, t);
	}
	
	/**
	 * A title filter is an AND of an item-id match with id 0 in a fresh ITEM context and the
	 * content match in the caller's context; that AND is built in the ITEM context.
	 */
	public static final Function createFunctionForTitleFilter(final Context context, final SearchFilterTerm t) {
		final Context itemContext = Context.getInstance(Context.Type.ITEM);
		final ItemIdMatchingFunction titleItemFunction = ItemIdMatchingFunction.createInstance(itemContext, 0);
		final ContentMatchingFunction containsFunction = createInstanceForSearchFilterTerm(context, t);
		return AND.createAND(titleItemFunction, containsFunction, itemContext);
	}
	
	private static final ContentMatchingFunction createInstanceForSearchFilterTerm(final Context context, final SearchFilterTerm t) {
		return new ContentMatchingFunction(context, t.getValue(), t.isCaseSensitive());
	}
	
	public static final ContentMatchingFunction createInstance(final Context c, final String searchText, final boolean caseSensitive) {
		return new ContentMatchingFunction(c, searchText, caseSensitive);
	}
	
	/**
	 * Tokens are counted as a case-insensitive tokenization would produce them; more than one
	 * token makes getRequestedMatchType treat the search as a phrase.
	 */
	public static final boolean isMultiWord(final String search) {
		if (NativeFulltextSearchUtil.getTokensForContentMatchingFunction(search, false).size() > 1) {
			return true;
		}
		return false;
	}
	
	private static final boolean isLiteral(final String search) {
		if (search.startsWith(ContentMatchingFunctionFactory.LITERAL)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only the marker belonging to the given type is stripped: "abc*" as WORD_PREFIX becomes
	 * "abc", and "*abc" as WORD_SUFFIX becomes "abc". When case is ignored, quotes and backslashes
	 * are also removed and the result is lowercased, so a case-insensitive "=Foo" as LITERAL
	 * becomes "foo".
	 */
	private static final String getUseSearch(final String search, final NativeFulltextQuery.MatchType matchType, final boolean matchCase) {
		String useSearch = search;
		switch (matchType) {
		case LITERAL:
			// remove the leading =
			if (useSearch.length() >= 1) {
				if (useSearch.startsWith(ContentMatchingFunctionFactory.LITERAL)) {
					useSearch = useSearch.substring(1);
				}
			}
			break;
		case WORD_PREFIX:
			// remove the trailing *
			if (useSearch.length() >= 1) {
				if (useSearch.endsWith("*")) {
					useSearch = useSearch.substring(0, useSearch.length() - 1);
				}
			}			
			break;
		case WORD_SUFFIX:
			// remove leading *
			if (useSearch.length() >= 1) {
				if (useSearch.startsWith("*")) {
					useSearch = useSearch.substring(1);
				}
			}
			break;
		case PHRASE:
			if (StringUtil.isDoubleQuoted(useSearch)) {
				useSearch = StringUtil.extractQuotation(useSearch);
			}
			break;
		default:
			break;
		}
		if (matchCase) {
			return useSearch;
		}
		useSearch = RsColonLabel.removeChars(useSearch, '"');
		// TBD: may not bet  the best way to do this; revisit.
		useSearch = RsColonLabel.removeChars(useSearch, '\\');
		return useSearch.toLowerCase();
	}
	
	/**
	 * The order of the checks sets precedence. A leading "=" wins over quotes and multiple words,
	 * so "=a b" is LITERAL. Quoted or multi-word text is PHRASE before any asterisk is checked, so
	 * "a b*" is PHRASE. The trailing check comes before the leading one, so "*ab*" is WORD_PREFIX.
	 */
	private static final NativeFulltextQuery.MatchType getRequestedMatchType(final String search) {
		if (isLiteral(search)) {
			return NativeFulltextQuery.MatchType.LITERAL;
		} else if (StringUtil.isDoubleQuoted(search) || isMultiWord(search)) {
			return NativeFulltextQuery.MatchType.PHRASE;
		} else if (search.endsWith("*")) {
			return NativeFulltextQuery.MatchType.WORD_PREFIX;
		} else if (search.startsWith("*")) {
			return NativeFulltextQuery.MatchType.WORD_SUFFIX;
		}
		return NativeFulltextQuery.MatchType.WORD_EXACT;
	}

	/**
	 * A case-sensitive search and a case-insensitive search count as equal only when the
	 * case-sensitive text has no characters that change with case, such as "123"; in that case the
	 * two strings are compared exactly.
	 */
	private static final boolean haveMatchingSearches(final NativeFulltextQuery q1, final NativeFulltextQuery q2) {
		final String s1 = q1.getSearch();
		final String s2 = q2.getSearch();
		
		if (q1.isCaseSensitive()) {
			if (q2.isCaseSensitive()) {
				return Objects.equals(s1, s2);
			}
			if (Objects.equals(StringUtils.lowerCase(s1), StringUtils.upperCase(s1))) {
				// s1 is case insensitive - though declared to be case sensitive.  So, we can compare it with s2.
				return Objects.equals(s1, s2);
			}
			return false;
		}
		if (q2.isCaseSensitive()) {
			// s1 is case-insensitive; s2 is case-sensitive, so they are equal only when s2 doesn't
			// really have any cases, and then we can do the compare on a case-sensitive basis.
			return Objects.equals(StringUtils.lowerCase(s2), StringUtils.upperCase(s2)) && Objects.equals(s1, s2);
		}

		// Since we have two case-insensitive searches, we can directly do the compare
		return StringUtils.equalsIgnoreCase(s1, s2);
	}
	
	/**
	 * Presents the enclosing function to the journal as a NativeFulltextQuery. Search text, match
	 * type and case flag are read from the outer instance; only the journal request and two lazily
	 * computed values are held here.
	 */
	private final class NativeFulltextQueryAdapter implements NativeFulltextQuery {
		private final JournalRequest_ jreq;
		private String keyStr;
		private Boolean canRunEfficiently = null;
		private NativeFulltextQueryAdapter(final JournalRequest_ jreq) {
			this.jreq = jreq;
		}
		
		/**
		 * Two queries are equal when their match types and literal flags agree and their texts
		 * match under the case rules of haveMatchingSearches.
		 */
		@Override
		public final boolean equals(Object other) {
			if (!(other instanceof NativeFulltextQuery)) {
				return false;
			}
			final NativeFulltextQuery otherQuery = (NativeFulltextQuery)other;
			if (!Objects.equals(this.getMatchType(), otherQuery.getMatchType())) {
				return false;
			}

			if (this.isLiteral() != otherQuery.isLiteral()) {
				return false;
			}
			
			if (!haveMatchingSearches(this, otherQuery)) {
				return false;
			}
			return true;
		}
		
		// case sensitivity is left out, since equals can match searches that differ in it
		@Override
		public final int hashCode() {
			return Objects.hash(getMatchType(), getSearchTextIdentity(), isLiteral());
		}
		
		@Override
		public final String toString() {
			return (isCaseSensitive() ? "case-sensitive" : "case-insensitive") + " " + getMatchType().name().toLowerCase() + " search for: " + getSearch();
		}
		
		/**
		 * The key is built on first use and cached; for the search "abc*" it is "WORD_PREFIX:abc".
		 */
		@Override
		public final String toKeyString() {
			if (keyStr == null) {
				keyStr = getMatchType().name() + ":" + getSearchTextIdentity();
			}
			return keyStr;
		}
		
		@Override
		public final String getSearch() {
			return ContentMatchingFunction.this.search;
		}

		@Override
		public final MatchType getMatchType() {
			return ContentMatchingFunction.this.matchType;
		}
		
		@Override
		public final JournalRequest_ getJournalRequest() {
			return jreq;
		}

		@Override
		public final boolean isCaseSensitive() {
			return ContentMatchingFunction.this.isMatchCase();
		}

		@Override
		public final boolean isLiteral() {
			return ContentMatchingFunction.this.isLiteral();
		}
		
		/**
		 * Each pattern must be found somewhere in the text; an empty pattern set matches every
		 * text.
		 */
		@Override
		public final boolean matches(final String itemText) {
			for (final Pattern p : getMatchPatterns()) {
				if (!p.matcher(itemText).find()) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Case is folded only for case-insensitive queries, which keeps hashCode and toKeyString
		 * consistent with equals for such queries.
		 */
		private final String getSearchTextIdentity() {
			if (isCaseSensitive()) {
				return getSearch();
			}
			return StringUtils.lowerCase(getSearch());	
		}
		
		// the journal's answer is asked once and then cached
		public final boolean canRunEfficiently() {
			if (canRunEfficiently == null) {
				canRunEfficiently = Engine.journal.canUseFulltextIndex(this);
			}
			return canRunEfficiently;
		}
	}
	
	private final NativeFulltextQuery.MatchType matchType;
	private final String original;  // this is the search that appears in the syntax tree
	private final String search;	// the search that is actually executed (bits of syntax removed)
	private final boolean matchCase;

	/**
	 * Created on the first evaluation or cost estimate, and it keeps the journal request from that
	 * first call.
	 */
	private NativeFulltextQueryAdapter queryAdapter;
	
	private ContentMatchingFunction(final Context c, final String originalSearch, final boolean matchCase) {
		// The match type is derived from the raw string before any markers are stripped.
		this(c, originalSearch, matchCase, getRequestedMatchType(originalSearch));
	}
	
	private ContentMatchingFunction(final Context c, final String originalSearch, final boolean matchCase, final NativeFulltextQuery.MatchType matchType) {
		super(c);
		this.original = originalSearch;
		this.matchType = matchType;
		this.matchCase = matchCase;
		this.search = getUseSearch(originalSearch, matchType, matchCase);
		Debug.eval.println("ContainsFunction: ", this);
	}

	@Override
	protected final String toInfoString() {
		return toDetailString();
	}
	
	/**
	 * A " (original:...)" suffix is added only when stripping changed the text, for example for
	 * the search "abc*".
	 */
	public final String toDetailString() {
		StringBuilder ret = new StringBuilder();
		ret.append(matchType);
		ret.append(": ");
		ret.append(getSearch());

		if (matchCase) {
			ret.append(" [case-sensitive]");
		}

		if (isLiteral()) {
			ret.append(" [literal]");
		}

		if (!original.equals(search)) {
			ret.append(" (original:");
			ret.append(original);
			ret.append(")");
		}
		return ret.toString();
	}
	
	@Override
	public final NodeType getType() {
		return NodeType.CONTAINS;
	}

	/**
	 * The entry info fills the vector through the adapter, and the result wraps whatever it added,
	 * which may be nothing.
	 */
	@Override
	public final Matches eval(final Operand o) {
		final Vector<MatchItem> matchingItems = new Vector<MatchItem>();
		o.entry.getEntryInfo().findMatchingItems(getNativeFulltextQueryAdapter(o), matchingItems);
		final Matches m = new Matches(matchingItems);
		return m;
	}

	@Override
	public final void printPreorder(StringBuilder result, final Context prev) {
		final boolean c = contextChange(result, prev);
		if (isMatchCase()) {
			result.append("(C ");
		} else {
			result.append("(c ");
		}
		result.append(getOriginal());
		result.append(")");
		if (c) {
			result.append(")");
		}
	}

	public final SearchExpressionList getSearchExpressionList() {
		return getSearchExpressions(new SearchExpressionList(), null);
	}

	@Override
	public final SearchExpressionList getSearchExpressions(SearchExpressionList ret, final Context prev) {
		// The fulltext expression is formatted from the stripped search. PHRASE, LITERAL and CASE
		// are added only when they apply, and CONTENT is always added last.
		ret.addFulltextExpression(matchType.getFormattedQuery(getSearch()));
		if (isPhrase()) {
			ret.hasPhrase = true;
			ret.addFunction(FunctionType.PHRASE);
		}
		if (isLiteral()) {
			ret.addFunction(FunctionType.LITERAL);
			ret.hasLiteral = true;
		}
		if (isMatchCase()) {
			ret.addFunction(FunctionType.CASE);
		}
		ret.addFunction(FunctionType.CONTENT);
		return ret;
	}

	@Override
	public final void getNonLeafTokens(final NonLeafTokenSet set, final Context prev) {
		final boolean c = inOrderContextChange(set.curToken, prev);
		if (isMatchCase()) {
			set.curToken.append("C(");
		} else {
			set.curToken.append("c(");
		}
		set.tokens.addElement(set.curToken.toString());
		set.curToken = new StringBuilder();
		set.curToken.append(")");
		if (c) {
			set.curToken.append(")");
		}
	}

	@Override
	public final void printInorder(StringBuilder result, final Context prev) {
		final boolean c = inorderContextChange(result, prev);
		if (isMatchCase()) {
			result.append("C(");
		} else {
			result.append("c(");
		}
		result.append(getOriginal());
		result.append(")");
		if (c) {
			result.append(")");
		}
	}

	@Override
	public final void printDisplayText(final StringBuilder result, final Context prev) {
		final boolean c = inOrderContextChange(result, prev);
		result.append(getOriginal());
		if (c) {
			result.append(")");
		}
	}

	public final String getSearch() {
		return search;
	}

	public final String getOriginal() {
		return original;
	}

	public final boolean isMatchCase() {
		return matchCase;
	}

	public final boolean isPhrase() {
		if (matchType == NativeFulltextQuery.MatchType.PHRASE) {
			return true;
		}
		return false;
	}

	public final boolean isLiteral() {
		if (matchType == NativeFulltextQuery.MatchType.LITERAL) {
			return true;
		}
		return false;
	}

	private Iterable<Pattern> patterns = null;

	/**
	 * Patterns are built once from the formatted query and cached; the search, match type and case
	 * flag are final, so the cache stays valid.
	 */
	private final Iterable<Pattern> getMatchPatterns() {
		if (patterns == null) {
			patterns = NativeFulltextSearchUtil.getPatternsForPredicateSearch(matchType.getFormattedQuery(getSearch()), matchCase);
		}
		return patterns;
	}


	/**
	 * Once the adapter exists it is returned whatever the operand is, so o.jreq() is only read on
	 * the first call.
	 */
	private final NativeFulltextQueryAdapter getNativeFulltextQueryAdapter(final Operand o) {
		if (queryAdapter == null) {
			return getNativeFulltextQueryAdapter(o.jreq());
		}
		return queryAdapter;
	}
	
	private final NativeFulltextQueryAdapter getNativeFulltextQueryAdapter(final JournalRequest_ jreq) {
		if (queryAdapter == null) {
			queryAdapter = new NativeFulltextQueryAdapter(jreq);
		}
		return queryAdapter;
	}

	@Override
	public final boolean visitPreOrder(final Visitor visitor) {
		return visitor.onContentMatchingFunction(this);
	}
	
	@Override
	public final boolean visitInOrder(final Visitor visitor) {
		return visitor.onContentMatchingFunction(this);
	}

	@Override
	public final boolean visitPostOrder(final Visitor visitor) {
		return visitor.onContentMatchingFunction(this);
	}
	
	@Override
	public int getWorstCaseCost(final JournalRequest_ jreq) {
		int base;
		// Ensures the adapter exists before queryAdapter is dereferenced below.
		getNativeFulltextQueryAdapter(jreq);
		if (queryAdapter.canRunEfficiently()) {
			base = 2;
		} else {
			base = 5;
		}
		switch (queryAdapter.getMatchType()) {
		case WORD_EXACT:
			return base + 1;
		default:
			return base + 2;
		}
	}
}
