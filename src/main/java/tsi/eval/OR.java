package tsi.eval;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Evaluation tree node for a binary OR.
 */
public final class OR extends BinaryFunction {

    // Default operator text for this function.
    static final String DEFAULT_OP_TEXT = "OR ";

    /**
     * Combine the given function nodes with OR. A single function is returned as is; otherwise the list is split in
     * half and each half is combined recursively, giving a balanced tree of OR nodes.
     *
     * @param useFunctions list of function nodes to combine with this operator; must not be empty.
     * @param evalContext the context in which to do the evaluation
     * @return the single given function or the created OR node
     */
    public static final EntryEvalFunction getSingleOrCreateOR(final List<? extends EntryEvalFunction> useFunctions,
        final EntryEvalContext evalContext)
    {
        // An empty list has no OR to build; the recursion below never produces an empty half,
        // because halves are only split from lists of two or more.
        if (useFunctions.isEmpty())
            throw new IllegalArgumentException("No functions?");

        int sz = useFunctions.size();

        if (sz == 1)
            return useFunctions.getFirst();

        // Splitting at size / 2 keeps tree depth logarithmic; for 5 functions the halves are 2 and
        // 3, giving depth 3 instead of a chain of 4 ORs.
        int halfWay = sz / 2;

        // subList returns views of the caller's list, so the list must not change structurally
        // until the tree is fully built.
        return OR.createOR(useFunctions.subList(0, halfWay),
            useFunctions.subList(halfWay, sz), evalContext);
    }

    private static final OR createOR(final List<? extends EntryEvalFunction> useFunctions1, final List<? extends
        EntryEvalFunction> useFunctions2, final EntryEvalContext evalContext)
    {
        // Both halves are reduced to a single node first, so each created OR always has exactly
        // two operands.
        return OR.createOR(DEFAULT_OP_TEXT, getSingleOrCreateOR(useFunctions1, evalContext),
            getSingleOrCreateOR(useFunctions2, evalContext), evalContext);
    }

    /**
     * Create the OR that combines the two given function subtrees and has a default evaluation context.
     * @param lhs function subtree to evaluate and "OR" with function subtree <code>rhs</code>
     * @param rhs function subtree to evaluate and "OR" with function subtree <code>lhs</code>
     * @return the created OR node
     */
    public static final OR createORWithDefaultContext(
        final EntryEvalFunction lhs, final EntryEvalFunction rhs)
    {
        // Uses the shared default context rather than one supplied by the caller.
        return createOR(DEFAULT_OP_TEXT, lhs, rhs, EntryEvalContext.getDefaultInstance());
    }

    /**
     * Create the OR that combines the two given function subtrees in the given evaluation context.
     * @param lhs function subtree to evaluate and "OR" with function subtree <code>rhs</code>
     * @param rhs function subtree to evaluate and "OR" with function subtree <code>lhs</code>
     * @param evalContext the evaluation context for the OR's operands
     * @return the created OR node
     */
    public static final OR createOR(final EntryEvalFunction lhs, final EntryEvalFunction rhs, final EntryEvalContext
        evalContext)
    {
        return createOR(DEFAULT_OP_TEXT, lhs, rhs, evalContext);
    }

    /**
     * Create the OR that combines the two given function subtrees in the given evaluation context and operator text.
     * @param opText operator text to use for this OR
     * @param lhs function subtree to evaluate and "OR" with function subtree <code>rhs</code>
     * @param rhs function subtree to evaluate and "OR" with function subtree <code>lhs</code>
     * @param evalContext the evaluation context for the OR's operands
     * @return the created OR node
     */
    public static final OR createOR(final String opText, final EntryEvalFunction lhs,
        final EntryEvalFunction rhs, final EntryEvalContext evalContext)
    {
        return new OR(opText, lhs, rhs, evalContext);
    }

    /**
     * Create the most simplified function resulting from combining (OR) the given lhs and rhs functions in the
     * given operator text and evaluation context.
     * @param opText operator text to use for this OR
     * @param lhs function subtree to evaluate and "OR" with function subtree <code>rhs</code>
     * @param rhs function subtree to evaluate and "OR" with function subtree <code>lhs</code>
     * @param evalContext the evaluation context for the OR's operands
     * @return given --> result
     * T - T --> T
     * T - F --> T
     * F - F --> F
     * T - null --> T
     * F - null --> the function with the unknown value
     * null - null --> same ORed expression
     */
    public static final EntryEvalFunction createCombinedOrSimplifiedFunction(final String opText,
        final EntryEvalFunction lhs, final EntryEvalFunction rhs, final EntryEvalContext
        evalContext)
    {
        // A null known value means the operand cannot be decided without evaluating it against an
        // entry.
        final Boolean leftKnownValue = lhs.getKnownValue();
        final Boolean rightKnownValue = rhs.getKnownValue();

        if (leftKnownValue == null) {
            if (rightKnownValue == null) {
                // Neither side is decided, so nothing can be folded and a plain OR node is kept.
                return new OR(opText, lhs, rhs, evalContext);

            } else if (rightKnownValue) {
                // A true operand decides the OR, so the unknown left side is dropped.
                return DefaultFunctionFactory.createKnownValueFunction(evalContext, true);

            } else {
                // The Right Hand Side is F
                return lhs;
            }

        } else if (rightKnownValue == null) {
            // The Left Hand Side is valued, but the Right Hand Side is unknown, so reverse the logic applied above.
            if (leftKnownValue)
                return DefaultFunctionFactory.createKnownValueFunction(evalContext, true);

            // The Left Hand Side is F
            return rhs;
        }

        // OK, both are defined, so fall through here.

        if (!leftKnownValue && !rightKnownValue)
            return DefaultFunctionFactory.createKnownValueFunction(evalContext, false);

        // Reached only when both sides are known and at least one is true.
        return DefaultFunctionFactory.createKnownValueFunction(evalContext, true);
    }


    /**
     * Create an OR node with the given contents.
     *
     * @param opText operator text to apply between the two LHS and RHS functions.
     * @param lhs function node for left side operand
     * @param rhs function node for right side operand.
     * @param evalContext the evaluation context for the OR's operands
     */
    private OR(final String opText,
        final EntryEvalFunction lhs,
        final EntryEvalFunction rhs, final EntryEvalContext evalContext)
    {
        super(opText, lhs, rhs, evalContext);
    }

    @Override
    public final NodeType getType()
    {
        return NodeType.OR;
    }

    @Override
    protected final <M extends Matches<M>> M eval(final Operand o, final Matches.Factory<M> matchFactory,
        final Supplier<Set<Integer>> getAlreadyFilteredItemIds)
    {
        // Evaluate the cheaper side first and let it disjoin with the other side.
        if (getLhsCost(o) > getRhsCost(o)) {
            // Swapping evaluation order relies on OR being commutative; the result is the same,
            // only the cost differs.
            return getRhs().eval(o, matchFactory, getAlreadyFilteredItemIds)
                .disjunctionWith(evalContext, o, getLhs(), getAlreadyFilteredItemIds);

        } else {
            return getLhs().eval(o, matchFactory, getAlreadyFilteredItemIds)
                .disjunctionWith(evalContext, o, getRhs(), getAlreadyFilteredItemIds);
        }
    }

    @Override
    public void printPreorder(final StringBuilder result, final EntryEvalContext prev)
    {
        // When the context differs from the enclosing one a prefix is written, and the closing
        // parenthesis appended at the end balances it.
        boolean c = contextChange(result, prev);
        result.append("(");
        // Preorder output always uses the default operator text, not the text this node was built
        // with.
        result.append(DEFAULT_OP_TEXT);
        getLhs().printPreorder(result, evalContext);
        result.append(" ");
        getRhs().printPreorder(result, evalContext);
        result.append(")");
        if (c)
            result.append(")");
    }

    @Override
    public void printInorder(StringBuilder result, final EntryEvalContext prev)
    {
        boolean c = inorderContextChange(result, prev);
        result.append("(");
        getLhs().printInorder(result, evalContext);
        // Inorder output also writes a fixed " OR " regardless of this node's operator text.
        result.append(" OR ");
        getRhs().printInorder(result, evalContext);
        result.append(")");
        if (c)
            result.append(")");
    }

    @Override
    public void printDisplayText(StringBuilder result, final EntryEvalContext prev)
    {
        boolean c = inorderContextChange(result, prev);
        result.append("(");
        getLhs().printDisplayText(result, evalContext);
        result.append(" OR ");
        getRhs().printDisplayText(result, evalContext);
        result.append(")");
        if (c)
            result.append(")");
    }

    @Override
    public SearchExpressionList getSearchExpressions(final SearchExpressionList ret, final EntryEvalContext prev)
    {
        ret.addFunction(FunctionType.OR);
        getLhs().getSearchExpressions(ret, evalContext);
        getRhs().getSearchExpressions(ret, evalContext);
        // Marks the list as containing a disjunction after both operands have been added.
        ret.hasOr = true;
        return ret;
    }

    @Override
    public void getNonLeafTokens(NonLeafTokenSet set, final EntryEvalContext prev)
    {
        boolean c = inOrderContextChange(set.curToken, prev);
        set.curToken.append("(");
        getLhs().getNonLeafTokens(set, this.evalContext);
        // Unlike the print methods, tokens use this node's own operator text.
        set.curToken.append(' ').append(getOp()).append(' ');
        getRhs().getNonLeafTokens(set, this.evalContext);
        set.curToken.append(")");
        if (c)
            set.curToken.append(")");
    }

    @Override
    public boolean includesHiddenArticles()
    {
        return(getLhs().includesHiddenArticles() || getRhs().includesHiddenArticles());
    }

    @Override
    public final boolean visitPreOrder(final Visitor visitor)
    {
        // Each visit stops as soon as the visitor returns false, and that false is passed up to
        // the caller.
        boolean result = visitor.onOr(this);
        if (!result)
            return false;
        result = getLhs().visitPreOrder(visitor);
        if (!result)
            return false;
        result = getRhs().visitPreOrder(visitor);
        if (!result)
            return false;
        return true;
    }

    @Override
    public final boolean visitInOrder(final Visitor visitor)
    {
        boolean result = getLhs().visitInOrder(visitor);
        if (!result)
            return false;
        result = visitor.onOr(this);
        if (!result)
            return false;
        result = getRhs().visitInOrder(visitor);
        if (!result)
            return false;
        return true;
    }

    @Override
    public final boolean visitPostOrder(final Visitor visitor)
    {
        boolean result = getLhs().visitPostOrder(visitor);
        if (!result)
            return false;
        result = getRhs().visitPostOrder(visitor);
        if (!result)
            return false;
        // In postorder the node is visited last, after both children have been walked.
        return visitor.onOr(this);
    }

    @Override
    protected final EntryEvalFunction combineWithSameOperatorAndSimplify(final EntryEvalContext evalContext,
        final EntryEvalFunction lhs, final EntryEvalFunction rhs)
    {
        // The operator text of this node is carried over to the combined or simplified result.
        return createCombinedOrSimplifiedFunction(getOp(), lhs, rhs, evalContext);
    }
}
