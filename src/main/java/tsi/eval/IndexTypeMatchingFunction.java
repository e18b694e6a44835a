/*
 * Builds a pass/fail leaf that matches an entry when any index entry type the entry claims is
 * among the types resolved from the argument string. The string is resolved through the configured
 * index entry types into a validated set, which drives matching, equality and search-expression
 * output. The raw string is kept only for printing. The parser path rejects a string with no
 * recognized types by throwing, whereas the filter path keeps such an instance and only logs a
 * warning.
 */
package tsi.eval;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Objects;
import java.util.Set;

import tsi.config.ConfigurationManager;
import tsi.sdk.JournalRequest_;
import tsi.view.URLspec;

public class IndexTypeMatchingFunction extends PassFailEntryLevelEvalFunction {

    /**
     * Lets the parser create this leaf from the text inside the function call; the url and
     * emptyAllowed arguments are ignored.
     */
    private static final FunctionFactory FACTORY = new FunctionFactory() {
        @Override
        public final EntryEvalFunction createLeaf(EntryEvalContext evalContext, URLspec url, String data, boolean emptyAllowed) {
            return createInstance(data, evalContext, url);
        }
    };

    public static final FunctionFactory getFactory() {
        return FACTORY;
    }

    public static final IndexTypeMatchingFunction createInstanceForFilter(@SuppressWarnings("deprecation") SearchFilterTerm term, EntryEvalContext c, URLspec url) {
        final IndexTypeMatchingFunction ret = createInstanceImpl(term.getValue(), c, url);
        // The instance is returned even when invalid; with an empty type set
        // hasMatchingIndexEntryTypeNames can never succeed, so the term matches no entries.
        if (!ret.isValid()) {
            Debug.logWarning(Debug.eval, new IllegalArgumentException(term.getValue()), "No recognized index entry types here, which may prevent this search term from matching any entries");
        }
        return ret;
    }

    public static final IndexTypeMatchingFunction createInstance(String data, EntryEvalContext c, URLspec url) throws EvalSyntaxException {
        final IndexTypeMatchingFunction ret = createInstanceImpl(data, c, url);
        if (ret.isValid()) {
            return ret;
        } else {
            throw new EvalSyntaxException(i18n.core("error_message_search_index_types_no_recognized_types", new String[] { data }));
        }
    }

    private static final IndexTypeMatchingFunction createInstanceImpl(String data, EntryEvalContext c, URLspec url) {
        return new IndexTypeMatchingFunction(ConfigurationManager.getIndexEntryTypes().getValidTypesFromQueryFilterString(data), data, c);
    }

    /**
     * Holds only the recognized types; the raw string may name more than this set holds.
     */
    private final Set<? extends IndexEntryType> validatedTypes;
    private final String typesStr;

    private IndexTypeMatchingFunction(Set<? extends IndexEntryType> validatedTypes, String typesStr, EntryEvalContext c) {
        super(c);
        this.validatedTypes = validatedTypes;
        this.typesStr = typesStr;
    }

    /**
     * Compared on resolved types, so two argument strings that resolve to the same set are equal.
     */
    @Override
    public final boolean equals(Object other) {
        if (other instanceof IndexTypeMatchingFunction) {
            final IndexTypeMatchingFunction otherFunction = (IndexTypeMatchingFunction) other;
            return this.validatedTypes.equals(otherFunction.validatedTypes);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(NodeType.INDEXTYPE, this.validatedTypes);
    }

    @Override
    public final NodeType getType() {
        return NodeType.INDEXTYPE;
    }

    @Override
    public final void printPreorder(final StringBuilder result, final EntryEvalContext prev) {
        final boolean c = contextChange(result, prev);
        result.append("(x ");
        result.append(this.typesStr);
        result.append(")");
        // When the context changed, an extra ')' is appended after the function text to balance
        // it.
        if (c)
            result.append(")");
    }

    @Override
    public final void printInorder(final StringBuilder result, final EntryEvalContext prev) {
        final boolean c = inorderContextChange(result, prev);
        result.append("x(");
        result.append(this.typesStr);
        result.append(")");
        if (c) {
            result.append(")");
        }
    }

    @Override
    public final void printDisplayText(final StringBuilder result, final EntryEvalContext prev) {
        final boolean c = inorderContextChange(result, prev);
        result.append("indextype(");
        result.append(this.typesStr);
        result.append(")");
        if (c) {
            result.append(")");
        }
    }

    @Override
    public final void getNonLeafTokens(NonLeafTokenSet set, EntryEvalContext prev) {
        // Ends the pending token just after 'x(' and starts the next one with ')', so the argument
        // text belongs to no token; an extra ')' is added when the context changed.
        final boolean c = inOrderContextChange(set.curToken, prev);
        set.curToken.append("x(");
        set.tokens.addElement(set.curToken.toString());
        set.curToken = new StringBuilder();
        set.curToken.append(")");
        if (c) set.curToken.append(")");
    }

    @Override
    public SearchExpressionList getSearchExpressions(SearchExpressionList ret, EntryEvalContext prev) {
        // Reports the resolved types, not the raw string.
        ret.addFunction(FunctionType.INDEX_TYPE);
        ret.addIndexEntryTypes(this.validatedTypes);
        return ret;
    }

    @Override
    public final boolean visitPreOrder(Visitor visitor) {
        return visitor.onIndexTypeMatchingFunction(this);
    }

    @Override
    public final boolean visitInOrder(Visitor visitor) {
        return visitor.onIndexTypeMatchingFunction(this);
    }

    @Override
    public final boolean visitPostOrder(Visitor visitor) {
        return visitor.onIndexTypeMatchingFunction(this);
    }

    @Override
    protected final String toInfoString() {
        return this.getRequestedTypes().toString();
    }

    @Override
    public final int getWorstCaseCost(JournalRequest_ jreq) {
        // Fixed cost, independent of the request.
        return 2;
    }

    // the recognized index entry types this function matches
    public final Set<IndexEntryType> getRequestedTypes() {
        // Returns an immutable copy, so callers cannot alter the set used for matching.
        return ImmutableSet.copyOf(this.validatedTypes);
    }

    // false when none of the requested types are recognized, in which case nothing can match
    public final boolean isValid() {
        if (this.validatedTypes.isEmpty()) return false;
        return true;
    }

    public final String toTypesString() {
        // Built from the resolved types, so unrecognized names in the raw string are dropped,
        // unlike in the printed forms.
        return StringUtil.join(this.validatedTypes, ',');
    }

    public final boolean hasMatchingIndexEntryTypeNames(final Operand o) {
        // Stops at the first claimed type found in the set; an entry claiming no types never
        // matches.
        for (final IndexEntryType typeMatchedByOperand : o.entry.getClaimingIndexEntryTypes()) {
            if (this.validatedTypes.contains(typeMatchedByOperand)) {
                Debug.eval.println("IndexTypeFunction matched ", typeMatchedByOperand, " for ", o.entry);
                return true;
            }
        }
        return false;
    }

    @Override
    protected final boolean entryMatches(Operand o) {
        return this.hasMatchingIndexEntryTypeNames(o);
    }
}
