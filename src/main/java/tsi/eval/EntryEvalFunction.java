/*
 * Base of the nodes in a parsed search-expression tree, each bound to an entry or item evaluation
 * context. Evaluation goes through evalAsRoot, which starts with no already-filtered item ids and
 * calls the subclass's eval with a Matches factory that fixes the result type. asPredicate wraps
 * the same path as an entry predicate that passes when the result is non-empty. The printing
 * methods take the parent's context and add a wrapper only when this node's context differs, and
 * the visit methods hand each node to its Visitor callback.
 */
package tsi.eval;

import com.bralatix.sdk.util.StringUtil;

import core.traction.sdk.AbstractEntry;
import core.traction.sdk.util.AbstractEntryPredicate;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import tsi.sdk.JournalRequest_;

/**
 * This is the base class for the functions in 
 * a search expression
 *
 */
public abstract class EntryEvalFunction {
    
    protected static final int NOT_YET_COMPUTED_COST = -1;
    
    protected final EntryEvalContext evalContext;
    
    public interface Visitor {
        boolean onAnd(AND node);
        boolean onOr(OR node);
        boolean onNot(NOT node);
        boolean onProjectMatchingFunction(ProjectMatchingFunction node);
        boolean onLabelMatchingFunction(LabelMatchingFunction node);
        boolean onTypeMatchingFunction(EntryTypeMatchingFunction node);
        boolean onStatusMatchingFunction(StatusMatchingFunction node);
        boolean onAuthorMatchingFunction(AuthorMatchingFunction node);
        boolean onUpdateAuthorMatchingFunction(UpdateAuthorMatchingFunction node);
        boolean onContentMatchingFunction(ContentMatchingFunction node);
        boolean onItemIdMatchingFunction(ItemIdMatchingFunction node);
        boolean onExpansionFunction(ExpansionFunction node);
        boolean onItemNumberFunction(ItemNumberMatchingFunction node);
        boolean onIndexTypeMatchingFunction(IndexTypeMatchingFunction node);
        boolean onSearchFilterMatchingFunction(SearchFilterMatchingFunction node);
        boolean onKnownValue(boolean knownValue,EntryEvalContext context);
    }
    
    public enum NodeType {
        AND, OR, NOT, PROJECT, LABEL, TYPE, STATUS, AUTHOR, UPDATE, CONTAINS, ID, EXPANSION, NUMBER, INDEXTYPE,FILTER, EMPTY
    }
    
    /**
     * Inner class, so each predicate evaluates the function that created it.
     */
    protected class FunctionEntryPredicate extends AbstractEntryPredicate {
        
        @Override
        public String toString() {
            return EntryEvalFunction.this.toString();
        }
        
        @Override
        public final boolean test(AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry) {
            // Uses unscored matches, because only whether anything matched decides the test.
            UnscoredMatches m = evalAsRoot(new Operand(entry), UnscoredMatches.FACTORY);
            if (m.isEmpty()) {
                return false;
            }else {
                return true;
            }
        }
    }
    
    private AbstractEntryPredicate entryPredicate;

    public EntryEvalFunction(EntryEvalContext evalContext) {
        Objects.requireNonNull(evalContext,"context");
        this.evalContext = evalContext;
    }
    
    @Override
    public abstract boolean equals(Object other);
    
    @Override
    public abstract int hashCode();
    
    /**
     * Joins the node type and the subclass info with ':', e.g. "TYPE:question,comment" for a type
     * filter; final so every node prints the same way.
     */
    @Override
    public final String toString() {
        //useful for print out statements
        return StringUtil.join(Arrays.asList(new Serializable[]{getType(),toInfoString()}),':');
    }
    
    public final <M extends Matches<M>> M evalAsRoot(Operand operand,Matches.Factory<M> matchFactory) {
        // Supplies a source that yields null, meaning that at the root no item ids are known to be
        // filtered yet.
        return eval(operand,matchFactory,() -> null);
    }

    public abstract NodeType getType();

    public boolean hasNodeType(NodeType type) {
        return type == getType();
    }

    /**
     * A leaf has no children, so only the node itself is checked against the type.
     */
    public void findNodes(NodeType type,List<EntryEvalFunction> nodes) {
        if (type == getType()) {
            nodes.add(this);
        }
    }

    public final String toPreorderString(EntryEvalContext prev) {
        StringBuilder result = new StringBuilder();
        printPreorder(result,prev);
        return result.toString();
    }
    
    public final String toInorderString(EntryEvalContext prev) {
        StringBuilder result = new StringBuilder();
        printInorder(result,prev);
        return result.toString();
    }

    public abstract void printPreorder(StringBuilder result,EntryEvalContext prev);

    public abstract void printInorder(StringBuilder result,EntryEvalContext prev);
    
    public abstract void printDisplayText(StringBuilder result,EntryEvalContext prev);

    public abstract void getNonLeafTokens(NonLeafTokenSet set,EntryEvalContext prev);

    public boolean includesHiddenArticles() {
        return false;
    }

    public abstract SearchExpressionList getSearchExpressions(SearchExpressionList ret,EntryEvalContext prev);

    public boolean inOrderContextChange(StringBuilder result,EntryEvalContext prev) {
        // prev must not be null. Writes the inorder opening, the context followed by '(', e.g.
        // "i(". When this returns true, the caller appends the matching ')'.
        if (!prev.equals(evalContext)) {
            //change in context
            result.append(evalContext);
            result.append("(");
            return true;
        } else {
            //no change in context
            return false;
        }
    }
    
    public boolean contextChange(StringBuilder result, EntryEvalContext prev) {
        // Preorder opening: '(' followed by the context and a space, e.g. "(i ". As with the
        // inorder form, the caller closes it when true is returned.
        if (!prev.equals(evalContext)) {
            //change in context
            result.append("(");
            result.append(evalContext);
            result.append(" ");
            return true;
        } else {
            //no change in context
            return false;
        }
    }

    public boolean inorderContextChange(StringBuilder result,EntryEvalContext prev) {
        // Produces the same output as inOrderContextChange; the subclasses shown use this one for
        // printing and the other for tokenizing.
        if (!prev.equals(evalContext)) {
            //change in context
            result.append(evalContext);
            result.append("(");
            return true;
        } else {
            //no change in context
            return false;
        }
    }

    public abstract boolean visitPreOrder(Visitor visitor);
    public abstract boolean visitInOrder(Visitor visitor);
    public abstract boolean visitPostOrder(Visitor visitor);

    public final AbstractEntryPredicate asPredicate() {
        // Built on first use and cached in entryPredicate, so later calls return the same object;
        // overriding createEntryPredicate changes what is built.
        if(entryPredicate == null) {
            entryPredicate = createEntryPredicate();
        }
        return entryPredicate;
    }
    
    public abstract int getWorstCaseCost(JournalRequest_ jreq);
    
    public EntryEvalFunction copy(Evaluator.Modifications mods) {
        // Leaf default: a node that has no replacement in mods is returned as is and shared, not
        // duplicated.
        EntryEvalFunction replacement = mods.getReplacement(this);
        if (replacement == null) {
            return this;
        } else {
            return replacement;
        }
    }
    
    /**
     * null means the outcome depends on the operand; a non-null value marks a node whose result is
     * fixed whatever the input, as in KnownValueFunction.
     */
    public Boolean getKnownValue() {
        return null;
    }
    
    public final boolean hasKnownValue() {
        if(getKnownValue() == null) {
            return false;
        }else {
            return true;
        }
    }

    protected abstract <M extends Matches<M>> M eval(Operand operand,Matches.Factory<M> matchFactory,Supplier<Set<Integer>> getAlreadyFilteredItemIds);
    
    /**
     * Information that can be used when printing out info about this function
     */
    protected abstract String toInfoString(); 
    
    public final EntryEvalContext getContext() {
        return evalContext;
    }
    
    protected AbstractEntryPredicate createEntryPredicate() {
        return new FunctionEntryPredicate();
    }
    
    protected abstract boolean canProduceItemMatches();
}
