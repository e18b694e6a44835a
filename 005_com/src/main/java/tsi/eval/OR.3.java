/*
 * Represents a binary OR node in a boolean expression tree. A list of functions is folded into a
 * balanced tree of OR nodes by repeatedly splitting it in half. Operands whose value is already
 * known can be collapsed into constants or dropped. Evaluation hands both sides to
 * Matches.disjunction, cheaper side first. The remaining methods print the node in several
 * notations, collect search expressions and walk visitors, always recursing with this node's
 * context.
 */
package tsi.eval;

import java.util.List;

public final class OR extends BinaryFunction {

    private static final String DEFAULT_OP_TEXT = "OR ";

    /**
     * An empty list throws, and a single element is returned unchanged with no OR node; otherwise
     * the list is split at the midpoint and each half is built recursively, so n functions give a
     * tree of depth about log2 n.
     */
    public static final Function getSingleOrCreateOR(List<? extends Function> useFunctions, Context c) {
        if (useFunctions.isEmpty()) {
            throw new IllegalArgumentException("No functions?");
        }

        int sz = useFunctions.size();
        if (sz == 1) {
            return useFunctions.get(0);
        }

        // For five functions, halfWay is 2, so the left half is indices 0 to 1 and the right half
        // is 2 to 4; the right half then splits again into 1 and 2 elements.
        int halfWay = sz / 2;
        return createOR(useFunctions.subList(0, halfWay), useFunctions.subList(halfWay, sz), c);
    }

    /**
     * Callers pass lists of size two or more, so halfWay is at least 1 and neither half is empty;
     * the empty-list exception is never reached through this path.
     */
    private static final OR createOR(List<? extends Function> useFunctions1, List<? extends Function> useFunctions2, Context c) {
        return createOR(DEFAULT_OP_TEXT, getSingleOrCreateOR(useFunctions1, c), getSingleOrCreateOR(useFunctions2, c), c);
    }

    public static final OR createORWithDefaultContext(Function lhs, Function rhs) {
        return createOR(DEFAULT_OP_TEXT, lhs, rhs, Context.getDefaultInstance());
    }

    public static final OR createOR(Function lhs, Function rhs, Context c) {
        return createOR(DEFAULT_OP_TEXT, lhs, rhs, c);
    }

    /**
     * Always builds a new node; unlike createCombinedOrSimplifiedFunction, it does not fold known
     * values.
     */
    public static final OR createOR(String opText, Function lhs, Function rhs, Context c) {
        return new OR(opText, lhs, rhs, c);
    }

    //
    // The kind of operator (AND/OR) matters here, so simplifying known value
    // functions needs an OR specific version.
    //
    public static final Function createCombinedOrSimplifiedFunction(String opText, Function lhs, Function rhs,
            Context context) {
        // A null known value means the operand is undetermined. Any true side makes the whole
        // result constant true. A false side drops out, and the other side is returned as is.
        Boolean leftKnownValue = lhs.getKnownValue();
        Boolean rightKnownValue = rhs.getKnownValue();
        if (leftKnownValue == null) {
            if (rightKnownValue == null) { // neither left nor right has a known
                                           // value
                return new OR(opText, lhs, rhs, context);
            } else if (rightKnownValue) {
                return DefaultFunctionFactory.createKnownValueFunction(context, true);
            } else {
                return lhs;
            }
        } else {
            if (rightKnownValue == null) {
                if (leftKnownValue) {
                    return DefaultFunctionFactory.createKnownValueFunction(context, true);
                } else {
                    return rhs;
                }
            } else {
                // Both values are known here, so the result is false only when both sides are
                // false, for example false OR false.
                if (!leftKnownValue && !rightKnownValue) {
                    return DefaultFunctionFactory.createKnownValueFunction(context, false);

                } else {
                    return DefaultFunctionFactory.createKnownValueFunction(context, true);
                }
            }
        }
    }

    /**
     * Private, so nodes are only created through the static factories above.
     */
    private OR(String opText, Function lhs, Function rhs, Context c) {
        super(opText, lhs, rhs, c);
    }

    @Override
    public NodeType getType() {
        return NodeType.OR;
    }

    /**
     * When the costs are equal, the left side is passed first.
     */
    @Override
    public Matches eval(Operand o) {
        // evaluate the cheaper side first
        if (getLhsCost(o) > getRhsCost(o))
            return Matches.disjunction(context, o, getRhs(), getLhs());
        else
            return Matches.disjunction(context, o, getLhs(), getRhs());
    }

    @Override
    public void printPreorder(StringBuilder result, Context prev) {
        // When contextChange reports true, the extra ")" appended at the end closes what it
        // opened. Children are printed with this node's context as their previous context.
        boolean c = contextChange(result, prev);
        result.append("(");
        // Preorder output always writes the literal "OR " here, whereas getNonLeafTokens writes
        // getOp(), which may be a custom operator text.
        result.append("OR ");
        getLhs().printPreorder(result, context);
        result.append(" ");
        getRhs().printPreorder(result, context);
        result.append(")");
        if (c)
            result.append(")");
    }

    @Override
    public void printInorder(StringBuilder result, Context prev) {
        boolean c = inorderContextChange(result, prev);
        result.append("(");
        getLhs().printInorder(result, context);
        result.append(" OR ");
        getRhs().printInorder(result, context);
        result.append(")");
        if (c)
            result.append(")");
    }

    @Override
    public void printDisplayText(StringBuilder result, Context prev) {
        boolean c = inorderContextChange(result, prev);
        result.append("(");
        getLhs().printDisplayText(result, context);
        result.append(" OR ");
        getRhs().printDisplayText(result, context);
        result.append(")");
        if (c)
            result.append(")");
    }

    @Override
    public SearchExpressionList getSearchExpressions(SearchExpressionList ret, Context prev) {
        // The OR marker is added before the children's expressions, and hasOr is set on the shared
        // list after they are collected.
        ret.addFunction(FunctionType.OR);
        getLhs().getSearchExpressions(ret, context);
        getRhs().getSearchExpressions(ret, context);
        ret.hasOr = true;
        return ret;
    }

    @Override
    public void getNonLeafTokens(NonLeafTokenSet set, Context prev) {
        boolean c = inOrderContextChange(set.curToken, prev);

        set.curToken.append("(");
        getLhs().getNonLeafTokens(set, context);
        set.curToken.append(' ');
        set.curToken.append(getOp());
        set.curToken.append(' ');
        getRhs().getNonLeafTokens(set, context);
        set.curToken.append(")");
        if (c)
            set.curToken.append(")");
    }

    @Override
    public boolean includesHiddenArticles() {
        return getLhs().includesHiddenArticles() || getRhs().includesHiddenArticles();
    }

    @Override
    public final boolean visitPreOrder(Visitor visitor) {
        // A false result from the visitor or from any subtree stops the traversal at once and is
        // returned up through every enclosing node.
        boolean result = visitor.onOr(this);
        if (!result) {
            return false;
        }

        // Explicitly add in order.
        result = getLhs().visitPreOrder(visitor);
        if (!result) {
            return false;
        }
        return getRhs().visitPreOrder(visitor);
    }

    @Override
    public final boolean visitInOrder(Visitor visitor) {
        // Explicitly add in order.
        boolean result = getLhs().visitInOrder(visitor);
        if (!result) {
            return false;
        }
        result = visitor.onOr(this);
        if (!result) {
            return false;
        }
        return getRhs().visitInOrder(visitor);
    }

    @Override
    public final boolean visitPostOrder(Visitor visitor) {
        // Explicitly add in order.
        boolean result = getLhs().visitPostOrder(visitor);
        if (!result) {
            return false;
        }
        result = getRhs().visitPostOrder(visitor);
        if (!result) {
            return false;
        }
        return visitor.onOr(this);
    }

    @Override
    protected final Function combineWithSameOperatorAndSimplify(Context context, Function lhs, Function rhs) {
        // Uses this node's operator text, so a merged or simplified result keeps the same text as
        // the original node.
        return createCombinedOrSimplifiedFunction(getOp(), lhs, rhs, context);
    }
}
