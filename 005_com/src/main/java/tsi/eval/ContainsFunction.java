/*
 * Represents a full-text contains leaf: the constructor classifies the raw term as a phrase,
 * word-prefix, word-suffix or exact-word match, flags a leading '=' as literal, and derives the
 * cleaned string that is actually searched. eval builds a NativeFulltextQueryAdapter that exposes
 * those fields plus the operand's journal request to the entry's findMatchingItems, and wraps the
 * collected items in a Matches. The print and token methods show the original term wrapped in C(
 * or c( according to case sensitivity. A Kuromoji match pattern is built from the cleaned search
 * on first use and cached on the function.
 */
package tsi.eval;

import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.search.NativeFulltextQuery;

import java.text.BreakIterator;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

import tsi.admin.ServerAdmin;
import tsi.rs.RsColonLabel;
import tsi.sdk.JournalRequest_;
import tsi.text.Tokenization;

public final class ContainsFunction extends Function {
	
	/**
	 * Whether a search string consists of more than one word, judged by a word
	 * break iterator for the server's full text parse locale. A single '*' is
	 * removed before counting the breaks.
	 * 
	 * @param search
	 * @return
	 */
	private static final boolean isMultiWord_(String search) {
		// The full text parse locale is read from the server settings on every call, so a settings
		// change affects terms parsed afterwards.
		final Locale ftparselocale = ServerConfiguration.getInstance().getServer().getSettings().getFullTextParseLocale();
		if (null == ftparselocale) {
			//  no word-break locale configured: count the tokens instead
			final Vector<String> phrasetokens = ContainsFactory.breakIntoTokens(search);
			if (phrasetokens.size() > 1) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			final BreakIterator boundary = BreakIterator.getWordInstance(ftparselocale);
			// Only the first '*' is removed, so "abc*" is counted as the single word "abc".
			int star = search.indexOf('*');
			if (-1 != star) {
				search = search.substring(0, star) + search.substring(star + 1);
			}
			boundary.setText(search);
			// first() counts the start boundary and every next() adds one more, so "hello" has
			// boundaries 0 and 5 (2 breaks, one word) while "hello world" has 0, 5, 6 and 11 (4
			// breaks), which is why more than 2 means a phrase.
			int breaks = 0;
			if (BreakIterator.DONE != boundary.first()) {
				breaks++;
			}
			while (BreakIterator.DONE != boundary.next()) {
				breaks++;
			}
			Debug.eval.println("Found ", breaks, " word breaks in ", search, " ( > 2 implies phrase ).");
			if (breaks > 2) {
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	/**
	 * For no configured locale or {@code Locale#JAPAN} the search is tokenized
	 * to see if there are multiple words in it; any other locale uses
	 * {@code isMultiWord_}.
	 * 
	 * @param search
	 * @return
	 */
	private static final boolean isMultiWord(String search) {
		final Locale ftParseLocale = ServerConfiguration.getInstance().getServer().getSettings().getFullTextParseLocale();
		// With no locale or with Locale.JAPAN the decision falls through to separator-based
		// tokenizing below; any other locale uses the word break iterator.
		boolean isJapanese = ((null != ftParseLocale) && (Locale.JAPAN == ftParseLocale));
		if (!isJapanese && (null != ftParseLocale)) {
			return isMultiWord_(search);
		}
		
		final Vector<String> phrasetokens = ContainsFactory.breakIntoTokens(search);
		return (phrasetokens.size() > 1); 
	}
	
	private static final boolean isLiteral(String search) {
		if(search.startsWith(ContainsFactory.LITERAL)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Return the potentially cleansed search term. Follow this order diligently.
	 * 
	 * <ol>
	 * <li>If literal and starts with {@link ContainsFactory#LITERAL}, then remove it</li>
	 * <li>If {@link NativeFulltextQuery.MatchType#WORD_PREFIX}, trim a trailing '*'</li>
	 * <li>If {@link NativeFulltextQuery.MatchType#WORD_SUFFIX}, trim a leading '*'</li>
	 * <li>If {@link NativeFulltextQuery.MatchType#PHRASE} and at least 2 long, trim leading/trailing '"'</li>
	 * <li>If not case-sensitive, remove ( &quot; and \ ) and lowercase</li>
	 * <li>Return this updated search String</li>
	 * </ol>
	 * 
	 * 
	 * @param search
	 * @param matchType
	 * @param matchCase
	 * @return
	 */
	private static final String getUseSearch(String search,
			NativeFulltextQuery.MatchType matchType, boolean matchCase, 
			boolean literal) {
		
		// The literal '=' is removed before the match-type trimming, so "=abc*" (classified
		// WORD_PREFIX from the raw term) becomes "abc*" and then "abc".
		if (literal && (1 <= search.length()) && search.startsWith(ContainsFactory.LITERAL)) {
			search = search.substring(1);
		}
		
		switch (matchType) {
		case WORD_PREFIX:
			if ((1 <= search.length()) && search.endsWith(ContainsFactory.SUBSTRING)) {
				search = search.substring(0, search.length() - 1);
			}
			break;
		case WORD_SUFFIX:
			if ((1 <= search.length()) && search.startsWith(ContainsFactory.SUBSTRING)) {
				search = search.substring(1);
			}
			break;
		case PHRASE:
			// Quotes are stripped only when both ends carry them, so "\"big cat\"" becomes "big
			// cat", while a phrase found only by word counting keeps its text unchanged.
			if ((2 <= search.length()) && 
					search.startsWith(ContainsFactory.PHRASESTRING) && 
					search.endsWith(ContainsFactory.PHRASESTRING)) {
				search = search.substring(1, search.length() - 1);
			}
			break;
		default:
			break;
		}
		
		// Case-sensitive terms are returned as trimmed; otherwise all quotes and backslashes are
		// removed and the rest is lowercased, so "Foo\"Bar" becomes "foobar".
		if (matchCase) {
			return (search);
		}
		else {
			//  remove quotes and back-slashes that might have been inserted
			//  in this token
			search = FormUtil.removeChars(search, '"');
			search = FormUtil.removeChars(search, '\\');
			return (search.toLowerCase());
		}
	}
	
	/**
	 * Matches a whole term enclosed in double quotes, optionally preceded by the literal '='
	 * marker.
	 */
	private static final Pattern PHRASE_PATTERN = Pattern.compile("=?\"(.*)\"");
	private final String 		search;
	private final NativeFulltextQuery.MatchType	matchType;
	private final String 		original;
	private final boolean 		matchCase;
	private final boolean 		literal;
	/**
	 * Not final because getMatchPattern fills it on first use and reuses it afterwards.
	 */
	private Pattern				kuromojiPattern;
	
	private static final NativeFulltextQuery.MatchType getRequestedMatchType(String search){
		// The phrase test runs first, so "foo bar*" is a phrase, and the prefix test precedes the
		// suffix test, so "*ab*" is treated as WORD_PREFIX.
		if (PHRASE_PATTERN.matcher(search).matches()  || isMultiWord(search)) {
			return NativeFulltextQuery.MatchType.PHRASE;
		} else if (search.endsWith(ContainsFactory.SUBSTRING)) {
			return NativeFulltextQuery.MatchType.WORD_PREFIX;
		} else if (search.startsWith(ContainsFactory.SUBSTRING)) {
			return NativeFulltextQuery.MatchType.WORD_SUFFIX;
		} else {
			return NativeFulltextQuery.MatchType.WORD_EXACT;
		}
	}
	
	/**
	 * @param search NOT NULL, only singular words or terms
	 * @param context
	 * @param matchCase
	 */
	public ContainsFunction(String search, Context context, boolean matchCase) {
		super(context);
		this.original = search;
		// Both literal and matchType are computed from the raw term before getUseSearch runs,
		// because the cleaning steps depend on them; original keeps the raw text for printing.
		this.literal = isLiteral(search);
		this.matchType = getRequestedMatchType(search);
		this.matchCase = matchCase;
		this.search = getUseSearch(search, this.matchType, matchCase, this.literal);
		Debug.eval.println("ContainsFunction: ", this);
	}

	@Override
	public final String toString() {
		final StringBuilder ret = new StringBuilder();
		ret.append(this.matchType);
		ret.append(": ");
		ret.append(getSearch());
		if (this.matchCase) {
			ret.append(" [case-sensitive]");
		}
		if (this.literal) {
			ret.append(" [literal]");
		}
		// The original term is appended only when cleaning changed it, for example "c" printing
		// "WORD_PREFIX: abc (original:abc*)".
		if (!this.original.equals(this.search)) {
			ret.append(" (original:");
			ret.append(this.original);
			ret.append(")");
		}
		return ret.toString();
	}
	
	@Override
	public final NodeType getType() {
		return NodeType.CONTAINS;
	}

	@Override
	public final Matches eval(Operand operand) {
		final Vector<MatchItem> matchingItems = new Vector<MatchItem> ();
		// A fresh adapter is created for every evaluation so the query carries this operand's
		// journal request.
		operand.entry. getEntryInfo().findMatchingItems(getNativeFulltextQueryAdapter(operand), matchingItems);
		final Matches m = new Matches(matchingItems);
		return m;
	}


	@Override
	public final void printPreorder(StringBuffer result, Context prev) {
		boolean changed = contextChange(result, prev);
		
		if(isMatchCase()) {
			result.append("(C ");
		} else
			result.append("(c ");
		result.append(getOriginal());
		result.append(")");

		if(changed)
			result.append(")");
	}

	@Override
	public final SearchExpressionList getSearchExpressions(SearchExpressionList ret, Context prev) {
		// The word is formatted by the match type; phrase, literal and case-sensitive leaves add
		// their own function bits, and 256L is added for every contains leaf.
		ret.addWord(this.matchType.getFormattedQuery(getSearch()));
		if(isPhrase()) {
			ret.hasPhrase = true;
			ret.addFunction(16L);
		}
		if(isLiteral()) {
			ret.addFunction(8L);
			ret.hasLiteral = true;
		}
		if(isMatchCase())
			ret.addFunction(32L);
		ret.addFunction(256L);
		return ret;
	}

	@Override
	public final void getNonLeafTokens(NonLeafTokenSet set, Context prev) {
		// As in the other leaves, the term is left out of the tokens: the current token is closed
		// with "C(" or "c(" and a new one begins with ")".
		boolean changed = inOrderContextChange(set.curToken, prev); 
		if(isMatchCase())
			set.curToken.append("C(");
		else
			set.curToken.append("c(");
		set.tokens.addElement(set.curToken.toString());
		set.curToken = new StringBuffer(); 
		set.curToken.append(")");
		if(changed)
			set.curToken.append(")");
	}

	@Override
	public final void printInorder(StringBuffer result, Context prev) {
		boolean changed = inorderContextChange(result, prev);
		if(isMatchCase()) {
			result.append("C(");
		} else {
			result.append("c(");
		}
		result.append(getOriginal());
		result.append(")");
		if(changed)
			result.append(")");
	}

	@Override
	public final void printDisplayText(StringBuffer result, Context prev) {
		// Display text is just the original term, without the C( or c( wrapper used by
		// printInorder.
		boolean changed = inOrderContextChange(result, prev);
		result.append(getOriginal());
		if(changed)
			result.append(")");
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
		if (this.matchType == NativeFulltextQuery.MatchType.PHRASE) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isLiteral() {
		return this.literal;
	}
	
	private final Pattern getMatchPattern() {
		if (null == this.kuromojiPattern) {
			// The pattern is derived from the cleaned search, not the original, so quotes,
			// backslashes and the '=' and '*' markers removed earlier are not part of it.
			this.kuromojiPattern = Tokenization.getKuromojiMatcherPattern(this.search);
		}
		return (this.kuromojiPattern);
	}
	
	private final NativeFulltextQueryAdapter getNativeFulltextQueryAdapter(Operand operand) {
		// Whether the Kuromoji pattern is offered is read from the server settings each time an
		// adapter is built.
		return (new NativeFulltextQueryAdapter(operand.jreq(), ServerAdmin.getServerSettings().useKuromojiTokenizer()));
	}
	
	/**
	 * Exposes the enclosing function's search, match type, case and literal flags directly; only
	 * the journal request and the Kuromoji flag are per adapter.
	 */
	private final class NativeFulltextQueryAdapter implements NativeFulltextQuery {
		private final JournalRequest_ jreq;
		private final boolean useKuromojiPattern;
		
		private NativeFulltextQueryAdapter(final JournalRequest_ jreq, final boolean useKuromojiPattern) {
			this.jreq = jreq;
			this.useKuromojiPattern = useKuromojiPattern;
		}
		
		@Override
		public final String toString() {
			return ((this.isCaseSensitive() ? "case-specific " : "non-case-specific ") +
				this.getMatchType().name().toLowerCase() + " search for: " + this.getSearch());
		}
		
		@Override
		public final String getSearch() {
			return (ContainsFunction.this.search);
		}
		@Override
		public final NativeFulltextQuery.MatchType getMatchType() {
			return (ContainsFunction.this.matchType); 
		}
		@Override
		public final JournalRequest_ getJournalRequest() {
			return (this.jreq);
		}
		@Override
		public final boolean isCaseSensitive() {
			return (ContainsFunction.this.isMatchCase());
		}

		@Override
		public final boolean isLiteral() {
			return (ContainsFunction.this.isLiteral());
		}
		
		@Override
		public final Pattern getMatchPattern() {
			// Returns null when the Kuromoji tokenizer setting is off, so the pattern is never
			// built in that case.
			if (this.useKuromojiPattern) {
				return (ContainsFunction.this.getMatchPattern());
			}
			else {
				return (null);
			}
		}
	}
}
