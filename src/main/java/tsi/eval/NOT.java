/*
 * Negates the result of a single child expression in the entry evaluation tree. Evaluation runs
 * the child first and hands its matches to the match type's invert with this node's context and
 * the operand. The printing and token methods recurse into the child with this node's context as
 * the previous one; the print methods wrap their output in "(NOT ...)". copy rebuilds the node
 * only when the child changed, folding a child with a known value into the opposite constant, and
 * the child's ability to produce item matches is computed once and cached.
 */
package tsi.eval;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import tsi.sdk.JournalRequest_;

/**
 *  The boolean NOT function provides logical negation.
 */
public final class NOT extends EntryEvalFunction
{
    /** The (single) operand. NOT NULL. */
    private final EntryEvalFunction child;
    /** The operator text as supplied by the caller. */
    private final String opText;
    /** @see #canProduceItemMatches() */
    private Boolean canProduceItemMatches = null;

    public NOT(String opText, EntryEvalFunction child, EntryEvalContext evalContext)
    {
        super(evalContext);
        // A null child fails here at construction rather than later at evaluation.
        Objects.requireNonNull(child, "NOT child");
        this.opText = opText;
        this.child = child;
    }

    @Override
    public final boolean equals(Object other)
    {
        if (other instanceof NOT otherFunction)
        {
            // Only the child decides equality; the operator text is ignored, so NOT nodes that
            // differ only in how the operator was spelled compare equal.
            return Objects.equals(child, otherFunction.child);
        }
        else
            return false;
    }

    @Override
    public final int hashCode()
    {
        return Objects.hash(NodeType.NOT, child);
    }

    @Override
    protected final <M extends Matches<M>> M eval(Operand o, Matches.Factory<M> matchFactory, Supplier<Set<Integer>> getAlreadyFilteredItemIds) 
    {
        // The child gets the same operand, factory and filtered-id supplier; the negation itself
        // is done entirely by invert on the resulting matches.
        M matches = child.eval(o, matchFactory, getAlreadyFilteredItemIds);
        return matches.invert(evalContext, o);
    }

    @Override
    public final NodeType getType()
    {
        return NodeType.NOT;
    }

    @Override
    public final boolean hasNodeType(NodeType type)
    {
        // A type counts as present if it is this node's own or occurs anywhere under the child.
        return super.hasNodeType(type) || child.hasNodeType(type);
    }

    @Override
    public final void findNodes(NodeType type, List<EntryEvalFunction> nodes)
    {
        // This node is checked before the child, so a matching NOT precedes matches from its
        // subtree in the list.
        super.findNodes(type, nodes);
        child.findNodes(type, nodes);
    }

    @Override
    public final void printPreorder(StringBuilder result, EntryEvalContext prev)
    {
        boolean changed = contextChange(result, prev);
        result.append("(");
        // The print methods always write the keyword NOT here, whatever operator text was
        // supplied.
        result.append("NOT ");
        // Passing this node's context as prev means the child writes a context prefix only where
        // its own context differs.
        child.printPreorder(result, evalContext);
        result.append(")");
        if (changed)
            result.append(")");
    }

    @Override
    public final void printInorder(StringBuilder result, EntryEvalContext prev)
    {
        boolean changed = inorderContextChange(result, prev);
        result.append("(");
        result.append("NOT ");
        child.printInorder(result, evalContext);
        result.append(")");
        if (changed)
            result.append(")");
    }

    @Override
    public final void printDisplayText(StringBuilder result, EntryEvalContext prev)
    {
        boolean changed = inorderContextChange(result, prev);
        result.append("(");
        result.append("NOT ");
        child.printDisplayText(result, evalContext);
        result.append(")");
        if (changed)
            result.append(")");
    }

    @Override
    public final SearchExpressionList getSearchExpressions(SearchExpressionList set, EntryEvalContext prev)
    {
        // Only the NOT marker and the hasNot flag are recorded; the child's search expressions are
        // not added to the list.
        set.addFunction(FunctionType.NOT);
        set.hasNot = true;
        return set;
    }

    @Override
    public final void getNonLeafTokens(NonLeafTokenSet set, EntryEvalContext prev)
    {
        boolean changed = inOrderContextChange(set.curToken, prev);
        // Tokens use the operator text as supplied, followed by a space, and the child then keeps
        // appending to the same current token.
        set.curToken.append(opText);
        set.curToken.append(" ");
        child.getNonLeafTokens(set, evalContext);
        if (changed)
            set.curToken.append(")");
    }

    @Override
    public final boolean includesHiddenArticles()
    {
        return child.includesHiddenArticles();
    }

    @Override
    public final boolean visitPreOrder(Visitor visitor)
    {
        // A false from the visitor stops traversal before the child is reached.
        boolean result = visitor.onNot(this); 
        if (result == false)
            return false;
        else
            return child.visitPreOrder(visitor);
    }

    @Override
    public final boolean visitInOrder(Visitor visitor)
    {
        boolean result = visitor.onNot(this); 
        if (result == false)
            return false;
        else
            return child.visitPostOrder(visitor);
    }

    @Override
    public final boolean visitPostOrder(Visitor visitor)
    {
        // The child's subtree is visited first; the NOT itself is reported only if that subtree
        // returned true.
        boolean result = child.visitPostOrder(visitor);
        if (result == false)
            return false;
        else
            return visitor.onNot(this);
    }

    @Override
    public final int getWorstCaseCost(JournalRequest_ jreq)
    {
        // Negation adds no cost of its own.
        return child.getWorstCaseCost(jreq);
    }

    @Override
    public final EntryEvalFunction copy(Evaluator.Modifications mods)
    {
        EntryEvalFunction childCopy = child.copy(mods);
        // An identical child reference means nothing changed below, so this node is returned as is
        // instead of a new copy.
        if (child == childCopy)
            return this;
        else
        {
            // A child that simplified to a constant folds the negation: a known true yields a
            // known-false function and a known false a known-true one.
            Boolean knownValue = childCopy.getKnownValue();
            if (knownValue != null)
            {
                if (knownValue)
                    return DefaultFunctionFactory.createKnownValueFunction(evalContext, false);
                else
                    return DefaultFunctionFactory.createKnownValueFunction(evalContext, true);
            }
            else
                return new NOT(opText, childCopy, evalContext);
        }
    }

    /** Returns this negated function's child. */
    public final EntryEvalFunction getChild()
    {
        return child;
    }

    @Override
    protected final boolean canProduceItemMatches()
    {
        // Computed from the child on first call and cached in the field for later calls.
        if (canProduceItemMatches == null)
            canProduceItemMatches = child.canProduceItemMatches();
        return canProduceItemMatches;
    }

    @Override
    protected final String toInfoString()
    {
        // The info string is taken from the child alone, with nothing marking the negation.
        return child.toInfoString();
    }
}
