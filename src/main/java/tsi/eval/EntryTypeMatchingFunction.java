/*
 * Filters entries by entry type, using a list of type names taken from a search expression.
 * createInstance parses the list, converts it to type codes, rejects input in which no type is
 * recognized, and keeps a canonical form of the names for printing. The constructor derives three
 * flags from the code set, and matchesAtLeastOneRequestedType checks those flags alongside the
 * exact codes. Each entry passes or fails through the inherited entryMatches hook, and the same
 * canonical list appears in the preorder, inorder and display forms.
 */
package tsi.eval;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.AbstractEntry;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import tsi.sdk.JournalRequest_;
import tsi.view.URLspec;

public final class EntryTypeMatchingFunction extends PassFailEntryLevelEvalFunction {
    
    /**
     * Lets this filter be used wherever a FunctionFactory is expected. The url and emptyAllowed
     * arguments are not used, so a blank list goes straight to createInstance, which fails if no
     * type is recognized.
     */
    private static final FunctionFactory FACTORY = new FunctionFactory() {
        @Override
        public final EntryEvalFunction createLeaf(EntryEvalContext evalContext, URLspec url, String data,
                boolean emptyAllowed) {
            return EntryTypeMatchingFunction.createInstance(evalContext, data);
        }
    };
    
    public static final FunctionFactory getFactory() {
        return FACTORY;
    }

    /**
     * Creates a type matching function from a list of type names
     * such as question,rationale,comment,plus
     * @throws EvalSyntaxException if none of the names is a recognized type
     */
    public static final EntryTypeMatchingFunction createInstance(EntryEvalContext evalContext,String typeListStr) throws EvalSyntaxException {
        // A LinkedHashSet keeps the names produced by string2list in first-seen order and drops
        // repeats.
        Set<String> suppliedTypeNames = new LinkedHashSet<>();
        NativeTypeConversion.string2list(typeListStr, suppliedTypeNames);

        Set<Integer> types = Entry.TypeName.toTypes(suppliedTypeNames);
        // Throws only when nothing was recognized, so a mix of known and unknown names is
        // accepted; the message quotes the original text.
        if (CollectionsUtil.isNullOrEmpty(types)){
            //none of the supplied names was recognized as a type
            throw new EvalSyntaxException(i18n.core("error_message_search_index_types_no_recognized_types",new String[]{typeListStr}));
        }
        // ImmutableSet.copyOf fixes the codes, so getTypes can hand out the set without further
        // copying.
        return new EntryTypeMatchingFunction(evalContext,getCleanedTypeNamesString(suppliedTypeNames),ImmutableSet.copyOf(types));
    }
    
    private static final String getCleanedTypeNamesString(Set<String> suppliedTypeNames) {
        //keeps only the recognized names, as named by their type
        Set<String> cleanedTypeNames = new LinkedHashSet<>();
        for (String typeName : suppliedTypeNames) {
            // Round-trips each name through its type code, so aliases of one type collapse to one
            // canonical name in the set, and names whose code has no name are dropped.
            int type = Entry.TypeName.toType(typeName);
            String cleanedTypeName = Entry.Type.toName(type);
            if(cleanedTypeName != null) {
                cleanedTypeNames.add(cleanedTypeName);
            }
        }
        return StringUtil.join(cleanedTypeNames, ',');
    }
    
    private final String cleanedTypeNamesStr;
    private final ImmutableSet<Integer> types;
    private final boolean matchingAllTypes;
    private final boolean containsContent;
    private final boolean containsComment;
    
    private EntryTypeMatchingFunction(EntryEvalContext evalContext,String cleanedTypeNamesStr,ImmutableSet<Integer> types) {
        super(evalContext);
        this.cleanedTypeNamesStr = cleanedTypeNamesStr;
        this.types = types;
        // -1 stands for all types, 0 for content and 30 for comments
        this.matchingAllTypes = types.contains(-1);
        this.containsContent = types.contains(0);
        this.containsComment = types.contains(30);
    }
    
    @Override
    public final boolean equals(Object other) {
        // Equality rests on the code set (the flags follow from it), not on the printed names, so
        // two spellings of the same types are equal.
        if(other instanceof EntryTypeMatchingFunction otherFunction) {
            if(types.equals(otherFunction.types)
                    && matchingAllTypes == otherFunction.matchingAllTypes
                    && containsContent == otherFunction.containsContent
                    && containsComment == otherFunction.containsComment) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    @Override
    public final int hashCode() {
        return Objects.hash(NodeType.TYPE,types,matchingAllTypes,containsContent,containsComment);
    }
    
    @Override
    public final NodeType getType() {
        return NodeType.TYPE;
    }
    
    @Override
    public final void printPreorder(StringBuilder result,EntryEvalContext prev) {
        boolean c = contextChange(result,prev);
        // Preorder form, e.g. "(t question,comment)", which becomes "(i (t question,comment))"
        // when an item context sits under an entry parent.
        result.append("(t ");
        result.append(cleanedTypeNamesStr);
        result.append(")");
        if(c) {
            result.append(")");
        }
    }
    
    @Override
    public final void printInorder(StringBuilder result, EntryEvalContext prev) {
        boolean c = inorderContextChange(result,prev);
        // Inorder form, e.g. "t(question,comment)", or "i(t(question,comment))" when the context
        // changes to item.
        result.append("t(");
        result.append(cleanedTypeNamesStr);
        result.append(")");
        if(c) {
            result.append(")");
        }
    }
    
    @Override
    public void printDisplayText(StringBuilder result,EntryEvalContext prev) {
        boolean c = inorderContextChange(result,prev);
        // Display form spells the function out, e.g. "type(question,comment)".
        result.append("type(");
        result.append(cleanedTypeNamesStr);
        result.append(")");
        if(c) {
            result.append(")");
        }
    }
    
    @Override
    public final SearchExpressionList getSearchExpressions(SearchExpressionList ret,EntryEvalContext prev) {
        ret.addFunction(FunctionType.TYPE);
        return ret;
    }
    
    @Override
    public final void getNonLeafTokens(NonLeafTokenSet set,EntryEvalContext prev) {
        boolean c = inOrderContextChange(set.curToken,prev);
        // Closes the current token after "t(" and starts the next one with ")", so the type list
        // falls between two tokens and belongs to neither; on a context change the extra ')'
        // follows.
        set.curToken.append("t(");
        set.tokens.addElement(set.curToken.toString());
        set.curToken = new StringBuilder();
        set.curToken.append(")");
        if (c) {
            set.curToken.append(")");
        }
    }
    
    @Override
    public final boolean visitPreOrder(Visitor visitor) {
        return visitor.onTypeMatchingFunction(this);
    }
    
    @Override
    public final boolean visitInOrder(Visitor visitor) {
        return visitor.onTypeMatchingFunction(this);
    }

    @Override
    public final boolean visitPostOrder(Visitor visitor) {
        return visitor.onTypeMatchingFunction(this);
    }
    
    @Override
    protected final String toInfoString() {
        return toTypeListString();
    }
    
    @Override
    public final int getWorstCaseCost(JournalRequest_ jreq) {
        // Searches that include comments are costed at 2, and all others at 1.
        if(containsComment) {
            return 2;
        }else {
            return 1;
        }
    }
    
    /**
     * returns the comma-separated list of recognized type names
     */
    public final String toTypeListString() {
        return cleanedTypeNamesStr;
    }

    public final Set<Integer> getTypes() {
        return types;
    }
    
    public final boolean matchingAllTypes() {
        return matchingAllTypes;
    }
    
    @Override
    protected final boolean entryMatches(Operand o) {
        return matchesAtLeastOneRequestedType(o.entry);
    }
    
    /**
     * @return true if the entry is of at least one of the requested types
     */
    private final boolean matchesAtLeastOneRequestedType(AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry) {
        // The all-types flag accepts anything. Otherwise the exact code is tried, then the broader
        // content and comment groups, which can match entries whose own code is not in the set.
        if(matchingAllTypes) {
            return true;
        }
        if(types.contains(entry.getEntryType())) {
            return true;
        }
        if(containsContent && entry.isContent()) {
            return true;
        }
        if(containsComment && entry.isComment()) {
            return true;
        }
        return false;
    }
}
