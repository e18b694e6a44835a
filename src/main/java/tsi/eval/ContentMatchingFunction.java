package tsi.eval;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.search.unified.AbstractEntrySearchSource;
import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.TextScorer;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.util.NativeFulltextSearchUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.search.NativeFulltextQuery;

import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.rs.RsColonLabel;
import tsi.sdk.JournalRequest_;

/**
 * Matching function that searches item content.
 * 
 * @see #isMultiWord(String)
 */
public final class ContentMatchingFunction extends EntryEvalFunction {

    /**
     * Returns a content matching function for the given filter term.
     *
     * @param term - Non-empty, non-null.
     *
     * @return Non-null function appropriate for given filter.
     */
    public static final EntryEvalFunction createInstanceForContentFilter(EntryEvalContext evalContext,
                                                                         SearchFilterTerm term) {
        return createInstanceForSearchFilterTerm(evalContext, term);
    }

    /**
     * Returns function that matches on item titles.
     * 
     * <p>
     * Entries are in match if: a) any of their items have content that matches
     * {@code term} and b) have an item with id = 0 (the first item).
     * </p>
     * 
     * @param term - The filter term.
     * 
     * @return Filtering function that matches entries having an item with id 0,
     *         that also have content that matches the filter term.
     */
    public static final EntryEvalFunction createFunctionForTitleFilter(EntryEvalContext evalContext,
                                                                       SearchFilterTerm term) {
        // match (at least one) item to go along with the entry content that matches
        // the filter
        EntryEvalContext itemContext = EntryEvalContext.Type.ITEM.getDefaultInstance();
        int itemId = 0;
        ItemIdMatchingFunction titleItemFunction = ItemIdMatchingFunction.createInstance(itemContext, itemId);
        ContentMatchingFunction containsFunction = createInstanceForSearchFilterTerm(evalContext, term);
        return AND.createAND(titleItemFunction, containsFunction, itemContext);
    }

    private static final ContentMatchingFunction createInstanceForSearchFilterTerm(EntryEvalContext evalContext,
                                                                                   SearchFilterTerm term) {

        ContentMatchingFunction ret = new ContentMatchingFunction(evalContext,
                                                                  term.getValue(),
                                                                  term.isCaseSensitive());

        return ret;
    }

    /**
     * Creates and returns a new instance.
     */
    public static final ContentMatchingFunction createInstance(EntryEvalContext evalContext,
                                                               String searchText,
                                                               boolean caseSensitive) {
        return new ContentMatchingFunction(evalContext, searchText, caseSensitive);
    }

    /**
     * Returns whether search text is a multiword search.
     * 
     * @param search The search text to test.
     * 
     * @return Whether search text is a multiword search.
     */
    public static final boolean isMultiWord(String search) {
        // it's multi-word if it tokenizes into more than one token
        int ntokens = NativeFulltextSearchUtil.getTokensForContentMatchingFunction(search, false).size();
        if (ntokens > 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether search text is a literal search.
     * 
     * @param search The search text to test.
     * 
     * @return Whether search text is a literal search.
     */
    private static final boolean isLiteral(String search) {
        if (search.startsWith("=")) {
            return true;
        }
        return false;
    }

    /**
     * Returns search text that should be used by this function instance.
     * 
     * @param search - Search text to test.
     * @param matchType - Type of token match to perform.
     * @see #getOriginal() for original search text.
     * 
     * @return Search text that should be used.
     * 
     * @throws NullPointerException if search is null.
     */
    private static final String getUseSearch(String search,
                                             NativeFulltextQuery.MatchType matchType,
                                             boolean matchCase) {
        // hand-made matcher: strip off surrounding characters as appropriate to type
        switch (matchType) {
            case LITERAL:
                // The "=" literal prefix is stripped, so "=foo" searches for "foo".
                if (search.startsWith("=")) {
                    search = search.substring(1);
                }
                break;

            case WORD_PREFIX:
                // "foo*" becomes "foo"; the star marks a prefix match and is not searched for.
                if (search.endsWith("*")) {
                    // prefix match - use all but the * for matching
                    search = search.substring(0, search.length() - 1);
                }
                break;

            case WORD_SUFFIX:
                // "*foo" becomes "foo"; the star marks a suffix match and is not searched for.
                if (search.startsWith("*")) {
                    // suffix match - use all but the * for matching
                    search = search.substring(1);
                }
                break;

            case PHRASE:
                if (StringUtil.isDoubleQuoted(search)) {
                    // exact phrase match - use the double-unquoted text for matching
                    search = StringUtil.extractQuotation(search);
                }
                break;

            case WORD_EXACT:
                // fall-through
            default:
                break;
        }

        // finally, strip out unescaped quotation marks and escape chars
        search = RsColonLabel.removeCharsIgnoringEscaped(search, '"');
        search = RsColonLabel.removeCharsIgnoringEscaped(search, '\\');

        if (matchCase) {
            // no case-normalization of search text
            return search;
        } else {
            // Case-insensitive search text is always stored lower-cased, which equals() and
            // hashCode() rely on.
            return search.toLowerCase();
        }
    }

    private static final NativeFulltextQuery.MatchType getRequestedMatchType(String search) {
        // Order sets precedence: "=" wins over quoting, a quoted or multi-word text is a phrase
        // even if it ends in "*", and a trailing star wins over a leading one.
        if (isLiteral(search)) {
            return NativeFulltextQuery.MatchType.LITERAL;
        } else if (StringUtil.isDoubleQuoted(search) || isMultiWord(search)) {
            return NativeFulltextQuery.MatchType.PHRASE;
        } else if (search.endsWith("*")) {
            return NativeFulltextQuery.MatchType.WORD_PREFIX;
        } else if (search.startsWith("*")) {
            return NativeFulltextQuery.MatchType.WORD_SUFFIX;
        } else {
            return NativeFulltextQuery.MatchType.WORD_EXACT;
        }
    }

    private static final boolean haveMatchingSearches(NativeFulltextQuery q1, NativeFulltextQuery q2) {

        // The identity of each query is its search text after stripping and, when
        // case-insensitive, lower-casing, so the comparisons below never see the original prefix
        // or quote characters.
        final String s1 = q1.getSearch();
        final String s2 = q2.getSearch();

        // A case-sensitive query only equals an insensitive one when its text has no letters whose
        // case could differ; "abc" sensitive never equals "abc" insensitive, but "123" does.
        if (q1.isCaseSensitive()) {
            if (q2.isCaseSensitive()) {
                return Objects.equals(s1, s2);
            }
            else if (Objects.equals(StringUtils.lowerCase(s1), StringUtils.upperCase(s1))) {
                // s1 has no cased characters, so an exact comparison suffices
                return Objects.equals(s1, s2);
            }
            else {
                // might be a match, but it won't be
                // the usual case-insensitive comparison
                return false;
            }
        }
        else {

            // Mirror of the branch above with the roles swapped, so equality stays symmetric
            // whichever query is the receiver.
            if (q2.isCaseSensitive()) {
                // only when s2 has no cased characters, and then an exact comparison suffices
                return Objects.equals(StringUtils.lowerCase(s2), StringUtils.upperCase(s2))
                       && Objects.equals(s1, s2);
            }

            // both case-insensitive, so use the IC comparison.
            return Strings.CI.equals(s1, s2);
        }
    }

    private static final UnifiedSearchFindContext<Entry> getUseFindContext(Operand o) {
        return getUseFindContext(o.findContext);
    }

    private static final UnifiedSearchFindContext<Entry> getUseFindContext(JournalRequest_ jreq) {
        return getUseFindContext(jreq.getUnifiedSearchContext(Entry.class));
    }

    private static final UnifiedSearchFindContext<Entry> getUseFindContext(UnifiedSearchFindContext<Entry> findContext) {
        // Only a find context with a content-scoped query can supply a text scorer; any other
        // yields null, which means pass/fail scoring.
        if (AbstractEntrySearchSource.hasContentScopedQuery(findContext)) {
            return findContext;
        } else {
            // a find context with no content-scoped query does
            // not help us
            return null;
        }
    }

    /*
     * ========================================================================================= *
     * Inner Classes
     */

    private abstract class NativeFulltextQueryAdapter implements NativeFulltextQuery {
        private final JournalRequest_ jreq;

        private String keyStr;

        private Boolean canRunEfficiently = null;

        private NativeFulltextQueryAdapter(JournalRequest_ jreq) {
            this.jreq = jreq;
        }

        /*
         * @Override Object methods.
         */

        @Override
        public final boolean equals(Object other) {
            // Equality spans all NativeFulltextQuery implementations, not only adapters, so an
            // adapter can match an equivalent query from elsewhere in a cache or set.
            if (other instanceof final NativeFulltextQuery otherQuery) {

                if (!Objects.equals(getMatchType(), otherQuery.getMatchType())) {
                    return false;
                } else if (!isLiteral() == otherQuery.isLiteral()) {
                    return false;
                } else if (!haveMatchingSearches(this, otherQuery)) {
                    return false;
                } else {
                    // match in all relevant details
                    return true;
                }
            } else {
                return false;
            }
        }

        @Override
        public final int hashCode() {
            // Leaves case sensitivity out, since equals() can accept queries across case modes.
            return Objects.hash(getMatchType(), getSearchTextIdentity(), isLiteral());
        }

        @Override
        public final String toString() {
            return (isCaseSensitive() ? "case-sensitive "
                                      : "case-insensitive ")
                   + getMatchType().name().toLowerCase()
                   + " search for: " + getSearch();
        }

        /*
         * @Override methods of NativeFulltextQuery.
         */

        @Override
        public final String toKeyString() {
            // Cached lazily; the match type and search text it reads are final in the enclosing
            // function, so the key never goes stale.
            if (this.keyStr == null) {
                this.keyStr = getMatchType().name() + ":" + getSearchTextIdentity();
            }

            return this.keyStr;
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
            return this.jreq;
        }

        @Override
        public final boolean isCaseSensitive() {
            return ContentMatchingFunction.this.isMatchCase();
        }

        @Override
        public final boolean isLiteral() {
            return ContentMatchingFunction.this.isLiteral();
        }

        @Override
        public final boolean test(String itemFulltextRendering) {
            // Every pattern must be found somewhere in the rendering; an empty pattern list passes
            // any text.
            for (Pattern pattern : getMatchPatterns()) {

                Matcher matcher = pattern.matcher(itemFulltextRendering);
                boolean found = matcher.find();

                if (!found) {
                    return false;
                }
            }

            return true;
        }

        /*
         * @implNote Non-interface methods.
         */

        private final String getSearchTextIdentity() {
            if (isCaseSensitive()) {
                return getSearch();
            }

            // not case-sensitive, so the identity is the lower-cased search text
            return StringUtils.lowerCase(getSearch());
        }

        /**
         * Whether the journal can use its fulltext index for this query; computed once and cached.
         */
        public final boolean canRunEfficiently() {
            if (this.canRunEfficiently == null) {
                // Asked of the journal once per adapter; the boxed Boolean uses null as "not asked
                // yet".
                this.canRunEfficiently = Engine.journal.canUseFulltextIndex(this);
            }
            return this.canRunEfficiently;
        }
    }

    private final class PassFailNativeFulltextQueryAdapter extends NativeFulltextQueryAdapter {
        private PassFailNativeFulltextQueryAdapter(JournalRequest_ jreq) {
            super(jreq);
        }

        @Override
        public final int getMatchScore(int itemNumber, String itemFulltextRendering) {
            // -1 marks a pass with no real score, keeping it apart from 0, which means no match.
            if (test(itemFulltextRendering)) {
                // PASS
                return -1;
            }
            else {
                // FAIL
                return 0;
            }
        }

    }

    private final class DetailedScoringNativeFulltextQueryAdapter extends NativeFulltextQueryAdapter {
        private final TextScorer textScorer;

        private DetailedScoringNativeFulltextQueryAdapter(JournalRequest_ jreq,
                                                          TextScorer textScorer) {
            super(jreq);
            this.textScorer = textScorer;
        }

        @Override
        public final int getMatchScore(int itemId, String itemFulltextRendering) {
            // The scorer decides the score; the item position only adds a bonus afterwards.
            int score = this.textScorer.getMatchScore(itemFulltextRendering,
                                                      getScoringScale());
            // Non-matching items get no bonus, so a bonus alone never turns a failure into a
            // match.
            if (score > 0) {
                int bonus = bonus(itemId);
                return CommonScoring.getBoostedScore(score, bonus);
            }

            return 0;
        }

        private final int bonus(int itemId) {
            // Earlier items rank higher: item 0 gets 5, item 1 gets 3, every later item 0.
            return switch (itemId) {
                case 0    // first item
                    -> 5;

                case 1    // second item
                    -> 3;

                default
                    -> 0;
            };
        }
    }

    /*
     * ========================================================================================= *
     * Instance Fields
     */

    // hand-made matcher patterns
    // null means not computed yet

    private Iterable<Pattern> patterns = null;

    private final String search;

    private final NativeFulltextQuery.MatchType matchType;

    private final String original;

    private final boolean matchCase;

    /**
     * Built on first use from whichever request or operand arrives first and then reused, so later
     * calls with a different request keep the first choice of adapter.
     */
    private NativeFulltextQueryAdapter queryAdapter;

    /*
     * ========================================================================================= *
     * Constructors
     */

    private ContentMatchingFunction(EntryEvalContext c,
                                    String originalSearch,
                                    boolean matchCase) {
        this(c,
             originalSearch,
             matchCase,
             getRequestedMatchType(originalSearch));
    }

    private ContentMatchingFunction(EntryEvalContext c,
                                    String originalSearch,
                                    boolean matchCase,
                                    NativeFulltextQuery.MatchType matchType) {
        super(c);
        this.original = originalSearch;
        this.matchType = matchType;
        this.matchCase = matchCase;
        // Computed last because it needs the match type derived from the original text.
        this.search = getUseSearch(originalSearch, matchType, matchCase);

        Debug.eval.println("ContainsFunction: ", this);
    }

    /*
     * ========================================================================================= *
     * Object Methods
     */

    @Override
    public final boolean equals(Object other) {
        if (other instanceof final ContentMatchingFunction otherFunction) {

            // Context is left out on purpose, so equal searches built in different contexts
            // compare equal.
            if (!(this.matchType == otherFunction.matchType)) {
                return false;
            } else if (!(this.matchCase == otherFunction.matchCase)) {
                return false;
            } else if (!Objects.equals(this.search, otherFunction.search)) {
                return false;
            } else {
                // match in all relevant details,
                // even if created within different contexts
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // context is not part of the hash
        return Objects.hash(NodeType.CONTAINS, this.matchType, this.matchCase, this.search);
    }

    /*
     * ========================================================================================= *
     * Other Superclass Methods Overridden
     */

    @Override
    protected final <M extends Matches<M>> M
            eval(Operand o,
                 Matches.Factory<M> matchFactory,
                 Supplier<Set<Integer>> getAlreadyFilteredItemIds) {

        /*
         * getNativeFulltextQueryAdapter(o): may or may not be able to
         * take advantage of o.findContext for scoring.
         */

        M ret = matchFactory
                    .getInstance(o.entry.getEntryInfo().findMatchingItems(getNativeFulltextQueryAdapter(o),
                                                                          getAlreadyFilteredItemIds.get()));

        return ret;
    }

    @Override
    public final NodeType getType() {
        return NodeType.CONTAINS;
    }

    @Override
    public final void printPreorder(StringBuilder result, EntryEvalContext prev) {
        boolean c = contextChange(result, prev);
        if (isMatchCase()) {
            result.append("(C ");
        }
        else {
            result.append("(c ");
        }
        result.append(getOriginal());
        result.append(")");
        if (c) {
            result.append(")");
        }
    }

    @Override
    public final SearchExpressionList getSearchExpressions(SearchExpressionList ret, EntryEvalContext prev) {

        ret.addFulltextExpression(this.matchType.getFormattedQuery(getSearch()));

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
    public final void getNonLeafTokens(NonLeafTokenSet set, EntryEvalContext prev) {
        boolean c = inOrderContextChange(set.curToken, prev);

        if (isMatchCase()) {
            set.curToken.append("C(");
        }
        else {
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
    public final void printInorder(StringBuilder result, EntryEvalContext prev) {
        boolean c = inorderContextChange(result, prev);
        if (isMatchCase()) {
            result.append("C(");
        }
        else {
            result.append("c(");
        }
        result.append(getOriginal());
        result.append(")");
        if (c) {
            result.append(")");
        }
    }

    @Override
    public final void printDisplayText(StringBuilder result, EntryEvalContext prev) {
        boolean c = inOrderContextChange(result, prev);
        result.append(getOriginal());
        if (c) {
            result.append(")");
        }
    }

    @Override
    public final boolean visitPreOrder(Visitor visitor) {
        return visitor.onContentMatchingFunction(this);
    }

    @Override
    public final boolean visitInOrder(Visitor visitor) {
        return visitor.onContentMatchingFunction(this);
    }

    @Override
    public final boolean visitPostOrder(Visitor visitor) {
        return visitor.onContentMatchingFunction(this);
    }

    @Override
    public final int getWorstCaseCost(JournalRequest_ jreq) {
        getNativeFulltextQueryAdapter(jreq);
        // A usable fulltext index lowers the base cost from 5 to 3, giving a total between 4 and
        // 7.
        int base = this.queryAdapter.canRunEfficiently() ? 3 : 5;
        // exact word matches cost less than the other match types
        return switch (this.queryAdapter.getMatchType()) {
            case WORD_EXACT -> base + 1;
            default -> base + 2;
        };
    }

    public final String toDetailString() {
        StringBuilder ret = new StringBuilder();
        ret.append(this.matchType);
        ret.append(": ");
        ret.append(getSearch());
        if (this.matchCase) {
            ret.append(" [case-sensitive]");
        }
        if (isLiteral()) {
            ret.append(" [literal]");
        }
        // Shows the original only when stripping changed it, such as "=foo" stored as "foo".
        if (!this.original.equals(this.search)) {
            ret.append(" (original:");
            ret.append(this.original); // reveal un-stripped characters in search
                                       // string
            ret.append(")");
        }
        return ret.toString();
    }

    public final SearchExpressionList getSearchExpressionList() {
        return this.getSearchExpressions(new SearchExpressionList(), null);
    }

    public final String getSearch() {
        return this.search;
    }

    public final String getOriginal() {
        return this.original;
    }

    public final boolean isMatchCase() {
        return this.matchCase;
    }

    public final boolean isPhrase() {
        return (this.matchType == NativeFulltextQuery.MatchType.PHRASE);
    }

    public final boolean isLiteral() {
        return (this.matchType == NativeFulltextQuery.MatchType.LITERAL);
    }

    @Override
    protected final boolean canProduceItemMatches() {
        return true;
    }

    /*
     * @Override Protected Implementation Methods.
     */

    @Override
    protected final String toInfoString() {
        return toDetailString();
    }

    /*
     * @implNote Non-interface methods.
     */

    private final Iterable<Pattern> getMatchPatterns() {
        if (this.patterns == null) {
            // Patterns are built once from the formatted query and cached; the inputs are final,
            // so the cache stays valid.
            this.patterns = NativeFulltextSearchUtil
                                .getPatternsForPredicateSearch(this.matchType.getFormattedQuery(getSearch()),
                                                               this.matchCase);
        }

        return this.patterns;
    }

    private final NativeFulltextQueryAdapter getNativeFulltextQueryAdapter(Operand o) {
        if (this.queryAdapter == null) {
            this.queryAdapter = createNativeFulltextQueryAdapter(o);
        }

        return this.queryAdapter;
    }

    private final NativeFulltextQueryAdapter getNativeFulltextQueryAdapter(JournalRequest_ jreq) {
        if (this.queryAdapter == null) {
            this.queryAdapter = createNativeFulltextQueryAdapter(jreq);
        }

        return this.queryAdapter;
    }

    private final NativeFulltextQueryAdapter createNativeFulltextQueryAdapter(JournalRequest_ jreq) {
        UnifiedSearchFindContext<Entry> findContext = getUseFindContext(jreq);

        if (findContext == null) {
            // no find context with a content-scoped query
            // to leverage, so our only option is to pass or fail
            // the test: -1 for a pass, 0 for a fail.
            return new PassFailNativeFulltextQueryAdapter(jreq);
        } else {
            // score matches with the find context's text scorer
            return new DetailedScoringNativeFulltextQueryAdapter(jreq, getTextScorer(findContext));
        }
    }

    private final NativeFulltextQueryAdapter createNativeFulltextQueryAdapter(Operand o) {
        // null unless o.findContext contains a content-scoped query
        UnifiedSearchFindContext<Entry> findContext = getUseFindContext(o);
        if (findContext != null) {

            // score matches with the find context's text scorer
            return new DetailedScoringNativeFulltextQueryAdapter(o.jreq(), getTextScorer(findContext));

        } else {
            // no find context with a content-scoped query
            // to leverage, so our only option is to pass or fail
            // the test: -1 for a pass, 0 for a fail.
            return new PassFailNativeFulltextQueryAdapter(o.jreq());
        }
    }

    private final TextScorer getTextScorer(UnifiedSearchFindContext<Entry> findContext) {
        return CommonScoring.getOrLoadSimpleFilteringScorer(findContext, this.search);
    }
}
