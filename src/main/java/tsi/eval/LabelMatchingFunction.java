/*
 * Matches the items of an entry that carry one resolved label, as a leaf node of an entry
 * evaluation tree. A caller's category string is resolved against the URL's project by
 * getLabelName, which checks project access and label visibility and throws EvalSyntaxException if
 * either fails. The second factory takes a label that is already resolved and uses its
 * rapid-selector format as the category text. The resolved label drives evaluation, equality and
 * search expressions, while the supplied text is what the print methods write back.
 */
package tsi.eval;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.StringUtil;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;

import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import tsi.rs.RsBatchTester;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.URLspec;

/**
 *  Function matching entries having articles with a given label. 
 */
public final class LabelMatchingFunction extends EntryEvalFunction
{
    /** The label name as supplied by the caller. */
    private final String suppliedLabelNameStr;
    /** The label name */
    private final LabelName_ labelName;

    /**
     *  Creates a function instance.
     *  @throws EvalSyntaxException if the given category cannot be resolved to a label name in the project.
     */
    public static final LabelMatchingFunction createInstance(String category, EntryEvalContext evalContext, URLspec url) throws EvalSyntaxException
    {
        // The category is kept exactly as given, quotes included, for printing; only the label
        // lookup strips the quotation.
        return new LabelMatchingFunction(evalContext, category, getLabelName(category, url));
    }

    /**
     * For a label already in hand, its rapid-selector format serves as the category text, so
     * printed expressions show that form.
     */
    public static final LabelMatchingFunction createInstance(LabelName_ labelName, EntryEvalContext evalContext)
    {
        return new LabelMatchingFunction(evalContext, labelName.getRapidSelectorFormat(), labelName);
    }

    /**
     *  @param category category as supplied by the caller, possibly enclosed in quotes.
     */
    private static final LabelName_ getLabelName(String category, URLspec url) throws EvalSyntaxException
    {
        // In batch-test runs no project or label lookup and no access check takes place, and the
        // function is built with a null label.
        if (RsBatchTester.RUNNING)
            return null;
       
        TractionSecurityManager_ security = url.getUserContext().getSecurityManager();

        Project_ project = Engine.atoms.getProjectFromIdOrName(url.getProj());
        // An invalid project and one the user may not access raise the same error.
        if (!project.isValid() || !security.checkAccessQ(project))
            throw new EvalSyntaxException(i18n.core("error_message_search_label_no_project"));

        // The category goes through StringUtil.extractQuotation before lookup, so a category
        // enclosed in quotes resolves by its inner text, while the error message below still shows
        // the category as supplied.
        LabelName_ ln = project.getLabelName(StringUtil.extractQuotation(category));

        // A label that does not exist and one the user may not see are reported alike, naming the
        // supplied category and the project's display name.
        if (!ln.isValid() || !security.checkSeeLabelQ(ln))
            throw new EvalSyntaxException(i18n.core("error_message_search_label_not_found", new String[]{category, project.getDisplayName()}));

        return ln;
    }

    private LabelMatchingFunction(EntryEvalContext evalContext, String suppliedLabelNameStr, LabelName_ labelName)
    {
        super(evalContext);
        this.suppliedLabelNameStr = suppliedLabelNameStr;
        this.labelName = labelName;
    }

    @Override
    public final boolean equals(Object other)
    {
        // Equality rests on the resolved label alone, so instances built from a quoted and an
        // unquoted spelling of the same label compare equal.
        if (other instanceof LabelMatchingFunction otherFunction)
        {
            return Objects.equals(labelName, otherFunction.labelName);
        }
        else
            return false;
    }

    @Override
    public final int hashCode()
    {
        // NodeType.LABEL is hashed together with the label.
        return Objects.hash(NodeType.LABEL, labelName);
    }

    @Override
    protected final <M extends Matches<M>> M eval(Operand o, Matches.Factory<M> matchFactory, Supplier<Set<Integer>> getAlreadyFilteredItemIds) 
    {
        ImmutableList.Builder<MatchItem> matchingItems = ImmutableList.builder();
        // Every item of the operand's entry that carries the label id becomes an unscored match,
        // since label membership gives no relevance score; the supplier of already-filtered item
        // ids is not consulted.
        for (int itemId: o.entry.getEntryInfo().getItemIDsWithLabel(labelName.getId()))
        {
            matchingItems.add(MatchItem.getUnscored(itemId));
        }
        return matchFactory.getInstance(matchingItems.build());
    }

    @Override
    public final NodeType getType()
    {
        return NodeType.LABEL;
    }

    @Override
    public final void printPreorder(StringBuilder result, EntryEvalContext prev)
    {
        // The boolean tells whether a context change was written that needs a closing parenthesis
        // after the category.
        boolean changed = contextChange(result, prev);
        result.append(getCategory());
        if (changed)
            result.append(")");
    }

    @Override
    public final void printInorder(StringBuilder result, EntryEvalContext prev)
    {
        boolean changed = inorderContextChange(result, prev);
        // The in-order form prefixes the category with a colon, e.g. category Bug prints as :Bug,
        // the same text added as a topic term in getSearchExpressions.
        result.append(":");
        result.append(getCategory());
        if (changed)
            result.append(")");
    }

    @Override
    public final void printDisplayText(StringBuilder result, EntryEvalContext prev)
    {
        // Display text is identical to the in-order form.
        printInorder(result, prev);
    }

    @Override
    public final SearchExpressionList getSearchExpressions(SearchExpressionList ret, EntryEvalContext prev)
    {
        // Registers the leaf as a topic search in three forms: the bare category, the
        // colon-prefixed term and the resolved label.
        ret.addFunction(FunctionType.TOPIC);
        ret.addTopic(getCategory());
        ret.addTopicTerm(":"+getCategory());
        ret.addLabelName(labelName);
        return ret;
    }

    @Override
    public final void getNonLeafTokens(NonLeafTokenSet set, EntryEvalContext prev)
    {
        // A label leaf ends the current non-leaf token: the text gathered so far is pushed to the
        // token list and a fresh builder starts, so the category itself never enters the tokens. A
        // closing parenthesis for a context change begins the next token.
        boolean changed = inOrderContextChange(set.curToken, prev);
        set.tokens.addElement(set.curToken.toString());
        set.curToken = new StringBuilder();
        if (changed)
            set.curToken.append(")");
    }

    @Override
    public final boolean visitPreOrder(Visitor visitor) { return visitor.onLabelMatchingFunction(this); }
    @Override
    public final boolean visitInOrder(Visitor visitor) { return visitor.onLabelMatchingFunction(this); }
    @Override
    public final boolean visitPostOrder(Visitor visitor) { return visitor.onLabelMatchingFunction(this); }

    @Override
    protected final String toInfoString()
    {
        return Objects.toString(labelName);
    }

    @Override
    public final int getWorstCaseCost(JournalRequest_ jreq)
    {
        // Fixed worst-case cost, independent of the request.
        return 3;
    }

    /** The label category as supplied by the caller. */
    public final String getCategory()
    {
        return suppliedLabelNameStr;
    }

    public final LabelName_ getLabelName()
    {
        return labelName;
    }

    @Override
    protected final boolean canProduceItemMatches()
    {
        // Label matches are per item, so this leaf reports that it can produce item matches.
        return true;
    }
}
