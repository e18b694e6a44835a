/*
 * Wraps an already-built subexpression together with the text it was expanded from. Evaluation,
 * printing, cost and item-match capability all forward to the leaf, while search-expression
 * extraction reports the original text as one topic term. Token extraction treats the whole
 * expansion as a single unit that fills as many token slots as the leaf would. The number of slots
 * comes from a leaf count that is computed on first use and then cached.
 */
package tsi.eval;

import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import tsi.sdk.JournalRequest_;

/**
 * Just a glorified wrapper to make expansions easy to print. but we've taken to remembering things, like numleaves so we don't have to constantly re-compute it.
 */
public final class ExpansionFunction extends EntryEvalFunction {
    private final EntryEvalFunction leaf;

    private final String expr;

    /**
     * -1 means not yet counted; getNumLeaves sets it once and reuses it for every later call,
     * whatever context those calls pass.
     */
    private int numleaves = -1;

    public ExpansionFunction(String expr, EntryEvalFunction leaf, EntryEvalContext c) {
        super(c);
        this.expr = expr;
        this.leaf = leaf;
    }

    /**
     * Equality and hash depend only on the leaf, so two expansions of different text that produced
     * equal leaves compare equal.
     */
    @Override
    public final boolean equals(Object other) {
        if (other instanceof ExpansionFunction) {
            ExpansionFunction otherFunction = (ExpansionFunction) other;
            return Objects.equals(this.leaf, otherFunction.leaf);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(NodeType.EXPANSION, this.leaf);
    }

    @Override
    public final NodeType getType() {
        return NodeType.EXPANSION;
    }

    @Override
    protected final <M extends Matches<M>> M eval(Operand o, Matches.Factory<M> matchFactory, Supplier<Set<Integer>> getAlreadyFilteredItemIds) {
        return this.getLeaf().eval(o, matchFactory, getAlreadyFilteredItemIds);
    }

    @Override
    public void printPreorder(final StringBuilder result, final EntryEvalContext prev) {
        this.getLeaf().printPreorder(result, prev);
    }

    @Override
    public void printInorder(final StringBuilder result, EntryEvalContext prev) {
        this.getLeaf().printInorder(result, prev);
    }

    @Override
    public void printDisplayText(final StringBuilder result, final EntryEvalContext prev) {
        this.getLeaf().printDisplayText(result, prev);
    }

    @Override
    public void getNonLeafTokens(NonLeafTokenSet set, EntryEvalContext prev) {
        // Adds this node followed by nl-1 null placeholders, so the expansion takes as many slots
        // as the leaf's own tokens, then flushes the pending token text and starts a fresh one.
        final int nl = this.getNumLeaves(prev);
        set.tokens.addElement(this);
        for (int i = 1; i < nl; ++i) {
            set.tokens.addElement(null);
        }
        set.tokens.addElement(set.curToken.toString());
        set.curToken = new StringBuilder();
    }

    @Override
    public SearchExpressionList getSearchExpressions(SearchExpressionList set, EntryEvalContext prev) {
        set.addFunction(FunctionType.EXPANSION);
        set.addTopicTerm(this.expr);
        // the expansion adds its own topic term, so the leaf must not add any
        set.setEnableAddTopicTerm(false);
        final SearchExpressionList ret = this.getLeaf().getSearchExpressions(set, prev);
        set.setEnableAddTopicTerm(true);
        return ret;
    }

    // counts the leaf's tokens once, using a throwaway token set
    private int getNumLeaves(EntryEvalContext prev) {
        // Counts by running the leaf's own token extraction into a throwaway set and taking one
        // less than its size, with a floor of 1; a single ID leaf adds exactly one token, so 1-1=0
        // becomes 1.
        if (this.numleaves == -1) {
            final NonLeafTokenSet fake = new NonLeafTokenSet();
            this.getLeaf().getNonLeafTokens(fake, prev);
            this.numleaves = fake.tokens.size() - 1;
            if (this.numleaves == 0) {
                this.numleaves = 1;
            }
        }
        return this.numleaves;
    }

    public int getNumLeaves() {
        return this.getNumLeaves(EntryEvalContext.getDefaultInstance());
    }

    public String getOriginalExpression() {
        return this.getExpr();
    }

    @Override
    protected final boolean canProduceItemMatches() {
        return this.leaf.canProduceItemMatches();
    }

    @Override
    protected final String toInfoString() {
        return this.expr;
    }

    public EntryEvalFunction getLeaf() {
        return this.leaf;
    }

    public String getExpr() {
        return this.expr;
    }

    /**
     * All three traversal orders hand this node to the visitor without descending into the leaf,
     * and pass the visitor's answer back.
     */
    @Override
    public final boolean visitPreOrder(Visitor visitor) {
        return visitor.onExpansionFunction(this);
    }

    @Override
    public final boolean visitInOrder(Visitor visitor) {
        return visitor.onExpansionFunction(this);
    }

    @Override
    public final boolean visitPostOrder(Visitor visitor) {
        return visitor.onExpansionFunction(this);
    }

    @Override
    public int getWorstCaseCost(JournalRequest_ jreq) {
        return this.getLeaf().getWorstCaseCost(jreq);
    }
}
