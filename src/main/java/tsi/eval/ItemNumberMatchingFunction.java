/*
 * Builds the N(n) leaf, which selects an item by its number within an entry and reports that
 * item's id. The factory and createInstance parse the argument as a decimal integer and reject
 * non-numeric or negative input with the same syntax error. Matching asks the entry info to
 * translate the number into an item id via getMatchingItemId. Equality, hashing and printing use
 * the number alone.
 */
package tsi.eval;

import com.bralatix.sdk.i18n;

import java.util.Objects;

import tsi.sdk.JournalRequest_;
import tsi.view.URLspec;

public final class ItemNumberMatchingFunction extends SingleItemEntryEvalFunction {

    private static final FunctionFactory FACTORY = new FunctionFactory() {
        @Override
        public final EntryEvalFunction createLeaf(EntryEvalContext evalContext, URLspec url, String data, boolean emptyAllowed) {
            return createInstance(evalContext, data);
        }
    };

    public static final FunctionFactory getFactory() {
        return FACTORY;
    }

    public static final ItemNumberMatchingFunction createInstance(EntryEvalContext evalContext, String itemNumberSpec) throws EvalSyntaxException {
        int itemNumber;
        try {
            // "7" gives 7; "7.5" throws NumberFormatException and becomes a syntax error naming
            // the raw text.
            itemNumber = Integer.parseInt(itemNumberSpec);
        } catch (NumberFormatException e) {
            throw new EvalSyntaxException(i18n.core("error_message_search_number_function_requires_integer", new String[] { itemNumberSpec }));
        }
        return createInstance(evalContext, itemNumber);
    }

    public static final ItemNumberMatchingFunction createInstance(EntryEvalContext evalContext, int itemNumber) throws EvalSyntaxException {
        // Zero passes; only negatives are refused.
        if (itemNumber < 0) {
            throw new EvalSyntaxException(i18n.core("error_message_search_number_function_requires_integer", new String[] { String.valueOf(itemNumber) }));
        }
        return new ItemNumberMatchingFunction(evalContext, itemNumber);
    }

    // This is the N(<number>) operator
    private final int number;

    public ItemNumberMatchingFunction(EntryEvalContext evalContext, int number) {
        super(evalContext);
        this.number = number;
    }

    /**
     * Compared on the number only, regardless of context.
     */
    @Override
    public final boolean equals(Object other) {
        if (other instanceof ItemNumberMatchingFunction) {
            final ItemNumberMatchingFunction otherFunction = (ItemNumberMatchingFunction) other;
            return this.number == otherFunction.number;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(NodeType.NUMBER, this.number);
    }

    @Override
    public final NodeType getType() {
        return NodeType.NUMBER;
    }

    @Override
    public final void printPreorder(final StringBuilder result, final EntryEvalContext prev) {
        final boolean c = contextChange(result, prev);
        result.append("(N ");
        result.append(this.getNumber());
        result.append(")");
        if (c) {
            result.append(")");
        }
    }

    @Override
    public final void printInorder(StringBuilder result, EntryEvalContext prev) {
        final boolean c = inorderContextChange(result, prev);
        result.append("N(");
        result.append(this.getNumber());
        result.append(")");
        if (c) {
            result.append(")");
        }
    }

    @Override
    public final void printDisplayText(StringBuilder result, EntryEvalContext prev) {
        this.printInorder(result, prev);
    }

    @Override
    public final SearchExpressionList getSearchExpressions(SearchExpressionList ret, EntryEvalContext prev) {
        ret.addFunction(FunctionType.ITEM_NUM);
        return ret;
    }

    @Override
    public final void getNonLeafTokens(NonLeafTokenSet set, EntryEvalContext prev) {
        // Ends the pending token after 'N(' and opens the next one with ')', so the number belongs
        // to no token; an extra ')' is appended when the context changed.
        final boolean c = inOrderContextChange(set.curToken, prev);
        set.curToken.append("N(");
        set.tokens.addElement(set.curToken.toString());
        set.curToken = new StringBuilder();
        set.curToken.append(")");
        if (c) set.curToken.append(")");
    }

    @Override
    public final boolean visitPreOrder(Visitor visitor) {
        return visitor.onItemNumberFunction(this);
    }

    @Override
    public final boolean visitInOrder(Visitor visitor) {
        return visitor.onItemNumberFunction(this);
    }

    @Override
    public final boolean visitPostOrder(Visitor visitor) {
        return visitor.onItemNumberFunction(this);
    }

    @Override
    public final int getWorstCaseCost(JournalRequest_ jreq) {
        return 0;
    }

    public final int getNumber() {
        return this.number;
    }

    public final int getItemIdForMatchingNumber(final Operand o) {
        // Whatever the entry info returns for this number is passed straight through as the
        // matched item id.
        return o.entry.getEntryInfo().getItemIdFromNumber(this.number);
    }

    @Override
    protected final String toInfoString() {
        return String.valueOf(this.number);
    }

    @Override
    protected final int getMatchingItemId(Operand o) {
        return this.getItemIdForMatchingNumber(o);
    }
}
