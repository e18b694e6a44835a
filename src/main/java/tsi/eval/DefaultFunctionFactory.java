/*
 * Turns the raw text of one search-expression leaf into an evaluation function, picking the kind
 * of leaf from the text's prefix, and supplies constant-result leaves whose outcome is fixed. The
 * static defaultCreateLeaf does the dispatch and logs each result, and the singleton's createLeaf
 * forwards to it, so callers can reuse the same dispatch with or without an instance. A blank leaf
 * becomes a constant-true KnownValueFunction when emptyAllowed is set, and otherwise
 * EmptyEvalLeafException is thrown.
 */
package tsi.eval;

import com.bralatix.sdk.util.log.Debug;

import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.JournalRequest_;
import tsi.view.URLspec;

public final class DefaultFunctionFactory extends FunctionFactory {
    
    /**
     * Leaf whose match result is fixed at construction: it never looks at the operand, costs
     * nothing, and prints only a context wrapper, keeping data solely as its info string.
     */
    private static final class KnownValueFunction extends EntryEvalFunction {
        private final String data;
        private final boolean knownValue;

        private KnownValueFunction(EntryEvalContext evalContext,String data, boolean knownValue) {
            super(evalContext);
            this.data = data;
            this.knownValue = knownValue;
        }
        
        @Override
        public final boolean equals(Object other) {
            if(other instanceof KnownValueFunction otherKnown) {
                if(Objects.equals(data, otherKnown.data)
                        && knownValue == otherKnown.knownValue) {
                    return true;
                }
                
                return false;
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Leaves data out of the hash, so functions that differ only in text share a hash,
            // while equal ones (same data and same value) still always hash alike, as equals
            // requires.
            return Objects.hash(NodeType.EMPTY,knownValue);
        }

        @Override
        protected final <M extends Matches<M>> M eval(Operand operand,
                Matches.Factory<M> matchFactory, Supplier<Set<Integer>> getAlreadyFilteredItemIds) {
            // Ignores the operand and the already-filtered ids; the factory builds an entry-level
            // result that is matched or not according to knownValue.
            return matchFactory.getEntryLevelInstance(knownValue);
        }

        @Override
        public final NodeType getType() {
            return NodeType.EMPTY;
        }

        @Override
        public final void printPreorder(StringBuilder result, EntryEvalContext prev) {
            // The leaf itself prints nothing. Only when the context differs from prev does it emit
            // the opening wrapper and this closing paren, e.g. an item context under an entry
            // parent gives "(i )".
            boolean c = contextChange(result, prev);
            if (c) {
                result.append(")");
            }
        }

        @Override
        public final void printInorder(StringBuilder result, EntryEvalContext prev) {
            // Same idea in inorder form, e.g. "i()" for an item leaf under an entry parent, and
            // nothing when the context is unchanged.
            boolean c = inorderContextChange(result, prev);
            if (c) {
                result.append(")");
            }
        }

        @Override
        public final void printDisplayText(StringBuilder result, EntryEvalContext prev) {
            printInorder(result, prev);
        }

        @Override
        public final void getNonLeafTokens(NonLeafTokenSet set, EntryEvalContext prev) {
            // Ends the current token at this leaf and starts a new one, so the leaf adds no text
            // of its own; a context change puts its opening in the old token and its closing paren
            // at the start of the new one.
            boolean c = inOrderContextChange(set.curToken, prev);
            set.tokens.addElement(set.curToken.toString());   
            set.curToken = new StringBuilder();
            if (c) {
                set.curToken.append(")");
            }
        }

        @Override
        public final SearchExpressionList getSearchExpressions(SearchExpressionList list, EntryEvalContext prev) {
            return list;
        }

        @Override
        public final boolean visitPreOrder(Visitor visitor) {
            // Passes knownValue, so visitors can tell a known-false leaf from a known-true one.
            visitor.onKnownValue(knownValue,evalContext);
            return true;
        }

        @Override
        public final boolean visitInOrder(Visitor visitor) {
            visitor.onKnownValue(knownValue,evalContext);
            return true;
        }

        @Override
        public final boolean visitPostOrder(Visitor visitor) {
            visitor.onKnownValue(knownValue,evalContext);
            return true;
        }

        @Override
        public final int getWorstCaseCost(JournalRequest_ jreq) {
            return 0;
        }

        @Override
        public final Boolean getKnownValue() {
            return knownValue;
        }

        @Override
        protected final boolean canProduceItemMatches() {
            // Item-level matches are possible only when the leaf sits in an item context.
            return evalContext.getType() == EntryEvalContext.Type.ITEM;
        }

        @Override
        protected final String toInfoString() {
            return data;
        }
    }
    
    /**
     * Sole instance, since the constructor is private.
     */
    private static final DefaultFunctionFactory INSTANCE = new DefaultFunctionFactory();
    
    public static final DefaultFunctionFactory getInstance() {
        return INSTANCE;
    }
    
    public static final EntryEvalFunction defaultCreateLeaf(EntryEvalContext evalContext,URLspec url, String data,
            boolean emptyAllowed) {
        // Every leaf built through this static entry point is logged with the text it came from;
        // an exception thrown by the impl skips the log.
        EntryEvalFunction leaf = defaultCreateLeafImpl(evalContext,url, data, emptyAllowed);
        Debug.eval.println("ItemMatcherFactory ",data, " -> ",leaf);
        return leaf;
    }
    
    public static final EntryEvalFunction createKnownValueFunction(EntryEvalContext evalContext,boolean knownValue) {
        // Uses an empty info string; the other overload keeps the text that produced the constant.
        return new KnownValueFunction(evalContext,"",knownValue);
    }
    
    public static final EntryEvalFunction createKnownValueFunction(EntryEvalContext evalContext,String termEncoding,boolean knownValue) {
        return new KnownValueFunction(evalContext,termEncoding,knownValue);
    }
    
    private static final EntryEvalFunction defaultCreateLeafImpl(EntryEvalContext evalContext,
            URLspec url, String data, boolean emptyAllowed)  {
        // Prefixes are tested in a fixed order, and data must not be null. The isEmpty guard keeps
        // charAt off an empty string. Examples: "=foo" becomes a case-insensitive content match on
        // "foo", "::docs" a single-project match on "docs", "  " a constant-true leaf or an
        // exception, and "foo" a label match. Because the blank test comes last, "=" or "::" alone
        // reach the content or project branch with empty text.
        if(!data.isEmpty() && data.charAt(0) == '=') {
            return ContentMatchingFunctionFactory.getCaseInsensitiveInstance().createLeaf(evalContext,url, data.substring(1), emptyAllowed);
        }else if(data.startsWith("::")) {
            return ProjectMatchingFunction.createInstanceForSingleProject(evalContext,url, data.substring(2));
        }else if(StringUtils.isBlank(data)) {
            if(emptyAllowed) {
                // Keeps the blank text as the leaf's info string and yields a constant-true leaf,
                // so an allowed empty term does not restrict the result.
                return createKnownValueFunction(evalContext,data,true);
            }else {
                throw new EmptyEvalLeafException();
            }
        }else {
            return LabelMatchingFunction.createInstance(data,evalContext,url);
        }
    }
    
    private DefaultFunctionFactory() {
        
    }

    @Override
    public final EntryEvalFunction createLeaf(EntryEvalContext evalContext,URLspec url, String data, boolean emptyAllowed) {
        return defaultCreateLeaf(evalContext,url, data, emptyAllowed);
    }

}
