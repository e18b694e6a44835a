/*
 * Builds and evaluates conjunction nodes of the entry search tree. getSingleOrCreateAND folds a
 * list into a balanced tree by splitting it in half recursively.
 * createCombinedOrSimplifiedFunction collapses operands whose values are already known. eval runs
 * the cheaper operand first and hands the other to conjunctionWith. The printers and visitors walk
 * the left operand before the right, and the printers wrap output in parentheses, adding one more
 * closing parenthesis when the context changed.
 */
package tsi.eval;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A boolean expression used to search entries.
 */
public final class AND extends BinaryFunction
{
    static final String DEFAULT_OP_TEXT = "AND ";

    /**
     * An empty list throws and a single function is returned unwrapped. Five functions split at 2
     * into [f0,f1] and [f2,f3,f4], giving AND(AND(f0,f1), AND(f2, AND(f3,f4))), so depth grows
     * logarithmically.
     */
    public static final EntryEvalFunction getSingleOrCreateAND(
        List<? extends EntryEvalFunction> useFunctions,
        EntryEvalContext evalContext)
    {
        if (useFunctions.isEmpty()) {
            throw new IllegalArgumentException("No filters?");
        }
        int sz = useFunctions.size();
        if (sz == 1) {
            return useFunctions.getFirst();
        } else {
            int halfWay = sz / 2;
            return createAND(
                useFunctions.subList(0, halfWay),
                useFunctions.subList(halfWay, sz),
                evalContext);
        }
    }

    /**
     * Each half has at least one element, because this is reached only when the list size is two
     * or more.
     */
    private static final AND createAND(
        List<? extends EntryEvalFunction> useFunctions1,
        List<? extends EntryEvalFunction> useFunctions2,
        EntryEvalContext evalContext)
    {
        return createAND(
            DEFAULT_OP_TEXT,
            getSingleOrCreateAND(useFunctions1, evalContext),
            getSingleOrCreateAND(useFunctions2, evalContext),
            evalContext);
    }

    /**
     * Uses the default operator text and EntryEvalContext.getDefaultInstance().
     */
    public static final AND createANDWithDefaultContext(
        EntryEvalFunction lhs,
        EntryEvalFunction rhs)
    {
        return createAND(
            DEFAULT_OP_TEXT,
            lhs,
            rhs,
            EntryEvalContext.getDefaultInstance());
    }

    public static final AND createAND(
        EntryEvalFunction lhs,
        EntryEvalFunction rhs,
        EntryEvalContext evalContext)
    {
        return createAND(DEFAULT_OP_TEXT, lhs, rhs, evalContext);
    }

    public static final AND createAND(
        String opText,
        EntryEvalFunction lhs,
        EntryEvalFunction rhs,
        EntryEvalContext evalContext)
    {
        return new AND(opText, lhs, rhs, evalContext);
    }

    /**
     * A known-true operand drops out and the other side is returned, a known-false operand on
     * either side yields a constant false, and only when both values are unknown is a new AND
     * built.
     */
    public static final EntryEvalFunction createCombinedOrSimplifiedFunction(
        String opText,
        EntryEvalFunction lhs,
        EntryEvalFunction rhs,
        EntryEvalContext evalContext)
    {
        Boolean leftKnownValue = lhs.getKnownValue();
        Boolean rightKnownValue = rhs.getKnownValue();
        if (leftKnownValue == null) {
            if (rightKnownValue == null) {
                return new AND(opText, lhs, rhs, evalContext);
            }
            else if (rightKnownValue) {
                return lhs;
            }
            else {
                return DefaultFunctionFactory.createKnownValueFunction(evalContext, "", false);
            }
        }
        else if (rightKnownValue == null) {
            if (leftKnownValue) {
                return rhs;
            }
            else {
                return DefaultFunctionFactory.createKnownValueFunction(evalContext, false);
            }
        }
        else if (leftKnownValue && rightKnownValue) {
            return DefaultFunctionFactory.createKnownValueFunction(evalContext, true);
        }
        else {
            return DefaultFunctionFactory.createKnownValueFunction(evalContext, false);
        }
    }

    private AND(String opText, EntryEvalFunction lhs, EntryEvalFunction rhs, EntryEvalContext evalContext)
    {
        super(opText, lhs, rhs, evalContext);
    }


    @Override
    public final NodeType getType()
    {
        return NodeType.AND;
    }

    /**
     * Evaluates this AND search function against an entry.
     *
     * The result is the conjunction of the matches of both operands.
     */
    @Override
    protected final <M extends Matches<M>> M eval(
        Operand o,
        Matches.Factory<M> matchFactory,
        Supplier<Set<Integer>> getAlreadyFilteredItemIds)
    {
        // Evaluate the cheaper side first and conjoin it with the other side.
        if (getLhsCost(o) > getRhsCost(o)) {
            // Query optimization.
            return getRhs()
                .eval(o, matchFactory, getAlreadyFilteredItemIds)
                .conjunctionWith(evalContext, o, getLhs(), getAlreadyFilteredItemIds);
        }
        else {
            // Ties go to the left operand because the test above is strictly greater; with costs 3
            // and 3, lhs is evaluated first.
            return getLhs()
                .eval(o, matchFactory, getAlreadyFilteredItemIds)
                .conjunctionWith(evalContext, o, getRhs(), getAlreadyFilteredItemIds);
        }
    }

    /**
     * Pre-order printing.
     *
     * This function prints out a string version of the current search.
     */
    @Override
    public void printPreorder(StringBuilder result, EntryEvalContext prev)
    {
        // contextChange may open a context wrapper and reports whether it did, and the final ")"
        // closes it.
        boolean c = contextChange(result, prev);

        result.append( "(" );
        // Prints the literal "AND " prefix rather than the stored operator text, unlike
        // getNonLeafTokens.
        result.append("AND ");
        getLhs().printPreorder(result, evalContext);
        result.append(" ");
        getRhs().printPreorder(result, evalContext);
        result.append(")");

        if (c) {
            result.append(")");
        }
    }

    /**
     * In-order printing.
     *
     * This function prints out a string version of the current search.
     */
    @Override
    public void printInorder(StringBuilder result, EntryEvalContext prev)
    {
        // Same bracketing as the pre-order form, but with the operator placed between the
        // operands.
        boolean c = inorderContextChange(result, prev);

        result.append( "(" );
        getLhs().printInorder(result, evalContext);
        result.append(" AND ");
        getRhs().printInorder(result, evalContext);
        result.append(")");

        if (c) {
            result.append(")");
        }
    }

    @Override
    public void printDisplayText(StringBuilder result, EntryEvalContext prev)
    {
        boolean c = inorderContextChange(result, prev);

        result.append( "(" );
        getLhs().printDisplayText(result, evalContext);
        result.append(" AND ");
        getRhs().printDisplayText(result, evalContext);
        result.append(")");

        if (c) {
            result.append(")");
        }
    }

    /**
     * Adds this AND and the search expressions of both operands to the list.
     */
    @Override
    public SearchExpressionList getSearchExpressions(SearchExpressionList ret, EntryEvalContext prev)
    {
        // Records the AND before its operands, so the list is in prefix order; hasAnd is set only
        // after both subtrees are added.
        ret.addFunction(FunctionType.AND);
        getLhs().getSearchExpressions(ret, evalContext);
        getRhs().getSearchExpressions(ret, evalContext);
        ret.hasAnd = true;
        return ret;
    }

    /**
     * Appends the non-leaf token text of this AND and its operands.
     */
    @Override
    public void getNonLeafTokens(NonLeafTokenSet set, EntryEvalContext prev)
    {
        // Uses getOp(), so a custom operator text appears in the tokens, while the printers always
        // print "AND".
        boolean c = inOrderContextChange(set.curToken, prev);

        set.curToken.append("(");
        getLhs().getNonLeafTokens(set, evalContext);
        set.curToken.append(' ');
        set.curToken.append(getOp());
        set.curToken.append(' ');
        getRhs().getNonLeafTokens(set, evalContext);
        set.curToken.append(")");

        if (c) {
            set.curToken.append(")");
        }
    }


    /**
     * Returns true if either operand includes hidden articles.
     */
    @Override
    public boolean includesHiddenArticles()
    {
        return ( getLhs().includesHiddenArticles() || getRhs().includesHiddenArticles() );
    }

    /*
        Visitor
    */

    @Override
    public final boolean visitPreOrder(Visitor visitor)
    {
        // A false return from the visitor stops the walk at once: no later node is visited and
        // false propagates up to the caller.
        boolean result = visitor.onAnd(this);
        if (!result) {
            return false;
        }

        result = getLhs().visitPreOrder(visitor);
        if (!result) {
            return false;
        }

        return getRhs().visitPreOrder(visitor);
    }

    @Override
    public final boolean visitInOrder(Visitor visitor)
    {
        // In-order: left subtree, this node, then right subtree, stopping on the first false.
        boolean result = getLhs().visitInOrder(visitor);
        if (!result) {
            return false;
        }

        result = visitor.onAnd(this);
        if (!result) {
            return false;
        }

        return getRhs().visitInOrder(visitor);
    }

    @Override
    public final boolean visitPostOrder(Visitor visitor)
    {
        // Post-order: both subtrees before this node, stopping on the first false.
        boolean result = getLhs().visitPostOrder(visitor);
        if (!result) {
            return false;
        }

        result = getRhs().visitPostOrder(visitor);
        if (!result) {
            return false;
        }

        return visitor.onAnd(this);
    }

    @Override
    protected final EntryEvalFunction combineWithSameOperatorAndSimplify(EntryEvalContext evalContext, EntryEvalFunction lhs, EntryEvalFunction rhs)
    {
        // Called from BinaryFunction.copy, so a copy whose operands became constants collapses
        // instead of rebuilding an AND.
        return createCombinedOrSimplifiedFunction(getOp(), lhs, rhs, evalContext);
    }
}
