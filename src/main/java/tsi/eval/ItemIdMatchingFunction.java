/*
 * Builds the ID(n) leaf, which selects the item whose id is n within an entry. Text arguments are
 * parsed as decimal integers, and non-numeric or negative values are rejected with the same syntax
 * error. Instances come only from the private constructor behind those checks. Matching goes
 * through getMatchingItemId, which yields the id when the entry holds an item with it and -1
 * otherwise, and equality and hashing use the id alone.
 */
package tsi.eval;

import com.bralatix.sdk.i18n;

import java.util.Objects;

import tsi.sdk.JournalRequest_;
import tsi.view.URLspec;

public final class ItemIdMatchingFunction extends SingleItemEntryEvalFunction {

    private static final FunctionFactory FACTORY = new FunctionFactory() {
        @Override
        public final EntryEvalFunction createLeaf(EntryEvalContext evalContext, URLspec url, String data, boolean emptyAllowed) {
            return createInstance(evalContext, data);
        }
    };

    public static final FunctionFactory getFactory() {
        return FACTORY;
    }

    public static final ItemIdMatchingFunction createInstance(EntryEvalContext evalContext, String idSpec) throws EvalSyntaxException {
        int id;
        // For example "42" gives 42, "abc" fails parsing here, and "-3" parses but is rejected by
        // the int overload.
        try {
            id = Integer.parseInt(idSpec);
        } catch (NumberFormatException e) {
            throw new EvalSyntaxException(i18n.core("error_message_search_id_function_requires_integer", new String[] { idSpec }));
        }
        return createInstance(evalContext, id);
    }

    public static final ItemIdMatchingFunction createInstance(EntryEvalContext evalContext, int idNumber) throws EvalSyntaxException {
        // Zero is accepted; only negatives are refused.
        if (idNumber < 0) {
            throw new EvalSyntaxException(i18n.core("error_message_search_id_function_requires_integer", new String[] { String.valueOf(idNumber) }));
        }
        return new ItemIdMatchingFunction(evalContext, idNumber);
    }

    private final int itemId;

    private ItemIdMatchingFunction(EntryEvalContext evalContext, int itemId) {
        super(evalContext);
        this.itemId = itemId;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof ItemIdMatchingFunction) {
            final ItemIdMatchingFunction otherFunction = (ItemIdMatchingFunction) other;
            return this.itemId == otherFunction.itemId;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(NodeType.ID, this.itemId);
    }

    public final boolean hasItemWithMatchingId(final Operand o) {
        return o.entry.getEntryInfo().hasItemId(this.itemId);
    }

    @Override
    public final NodeType getType() {
        return NodeType.ID;
    }

    @Override
    public final void printPreorder(final StringBuilder result, final EntryEvalContext prev) {
        final boolean c = contextChange(result, prev);
        result.append("(ID ");
        result.append(this.getId());
        result.append(")");
        if (c) {
            result.append(")");
        }
    }

    @Override
    public final void printInorder(final StringBuilder result, final EntryEvalContext prev) {
        final boolean c = inorderContextChange(result, prev);
        result.append("ID(");
        result.append(this.getId());
        result.append(")");
        if (c) {
            result.append(")");
        }
    }

    @Override
    public final void printDisplayText(StringBuilder result, EntryEvalContext prev) {
        // Display text is identical to the in-order form, e.g. ID(42).
        this.printInorder(result, prev);
    }

    @Override
    public final SearchExpressionList getSearchExpressions(SearchExpressionList ret, EntryEvalContext prev) {
        // Only the function kind is recorded; the id itself is not added to the list.
        ret.addFunction(FunctionType.ITEM_ID);
        return ret;
    }

    @Override
    public final void getNonLeafTokens(NonLeafTokenSet set, EntryEvalContext prev) {
        // Uses the same token split as the other leaves: the token ends after 'ID(' and the next
        // one begins with ')', leaving the number out of every token.
        final boolean c = inOrderContextChange(set.curToken, prev);
        set.curToken.append("ID(");
        set.tokens.addElement(set.curToken.toString());
        set.curToken = new StringBuilder();
        set.curToken.append(")");
        if (c) set.curToken.append(")");
    }

    @Override
    public final boolean visitPreOrder(Visitor visitor) {
        return visitor.onItemIdMatchingFunction(this);
    }

    @Override
    public final boolean visitInOrder(Visitor visitor) {
        return visitor.onItemIdMatchingFunction(this);
    }

    @Override
    public final boolean visitPostOrder(Visitor visitor) {
        return visitor.onItemIdMatchingFunction(this);
    }

    /**
     * Fixed cost, independent of the request.
     */
    @Override
    public final int getWorstCaseCost(JournalRequest_ jreq) {
        return 1;
    }

    public final int getId() {
        return this.itemId;
    }

    @Override
    protected final String toInfoString() {
        return String.valueOf(this.itemId);
    }

    @Override
    protected final int getMatchingItemId(final Operand o) {
        // -1 signals no match to the caller; since every instance's id passed the negative check,
        // it cannot collide with a real id.
        if (this.hasItemWithMatchingId(o)) {
            return this.itemId;
        }
        return -1;
    }

}
