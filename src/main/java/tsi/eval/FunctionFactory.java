/*
 * Base for the per-function factories: boolean nodes are built the same way for every factory, and
 * each subclass supplies createLeaf to turn the raw argument text into its own leaf node.
 */
package tsi.eval;

import tsi.view.URLspec;

public abstract class FunctionFactory {
    public final EntryEvalFunction createAND(String op, EntryEvalFunction lhs, EntryEvalFunction rhs, EntryEvalContext c) {
        return AND.createAND(op, lhs, rhs, c);
    }

    public final EntryEvalFunction createOR(String op, EntryEvalFunction lhs, EntryEvalFunction rhs, EntryEvalContext c) {
        return OR.createOR(op, lhs, rhs, c);
    }

    public final EntryEvalFunction createNOT(String op, EntryEvalFunction operand, EntryEvalContext c) {
        // not(not(X)) --> X
        if (operand instanceof NOT) {
            return ((NOT)operand).getChild();
        }

        return new NOT(op, operand, c);
    }

    public abstract EntryEvalFunction createLeaf(EntryEvalContext evalContext, URLspec url, String data, boolean emptyAllowed);

    public boolean isLeafFunction() {
        return false;
    }
}
