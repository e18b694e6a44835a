/*
 * Matches items that carry one label from the project named in the URL, as a node of a search
 * expression tree. The constructor resolves the category text to a label once, and eval then lists
 * the operand entry's items that have that label's id. The print and token methods write the
 * category back out, wrapped in the node's context when it differs from the caller's.
 */
package tsi.eval;

import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;

import java.util.Vector;

import tsi.rs.RsBatchTester;
import tsi.view.URLspec;

public class ItemMatcher extends Function
{
	private String category = null;
	private LabelName_ cat = null;

	public ItemMatcher(String category, Context c, URLspec url)
	{
		super(c);
		if (Debug.eval.enabled())
			Debug.eval.timedStart("category: '" + category + "'...");
		this.category = category;
		// Label lookup is skipped while the batch tester runs, so cat stays null.
		if (!RsBatchTester.RUNNING) {
			Debug.eval.println("..eval category..");
			Project_ p = Engine.atoms.getProjectFromIdOrName(url.getProj());
			String send = category;
			// A leading quote drops the first and last characters: "\"Bugs\"" (6 chars) becomes
			// Bugs. A lone quote gives an empty name, because max(1, 0) keeps the range at 1..1.
			if (category.length() > 0 && category.charAt(0) == '"')
				send = send.substring(1, Math.max(1, send.length() - 1));
			cat = p.getLabelName(send);
			if (Debug.eval.enabled())
				Debug.eval.timedEnd("project " + p.getId() + " category " + cat.getShortName());
		}
	}

	public Function.NodeType getType() {
		return Function.NodeType.ITEM;
	}

	public Matches eval(Operand o)
	{
		Vector<MatchItem> matchingItems = new Vector<MatchItem>();
		// Each id becomes one MatchItem, in the order the entry info returns them.
		for (int itemID : o.entry.getEntryInfo().getItemIDsWithLabel(this.cat.getId())) {
			matchingItems.addElement(new MatchItem(itemID));
		}
		return new Matches(matchingItems);
	}

	public void printPreorder(StringBuffer result, Context prev)
	{
		boolean c = contextChange(result, prev);
		result.append(this.getCategory());
		if (c) result.append(")");
	}

	public void printInorder(StringBuffer result, Context prev)
	{
		boolean c = inorderContextChange(result, prev);
		result.append(":");
		result.append(this.getCategory());
		if (c) result.append(")");
	}

	public void printDisplayText(StringBuffer result, Context prev)
	{
		this.printInorder(result, prev);
	}

    public SearchExpressionList getSearchExpressions(SearchExpressionList ret, Context prev)
	{
	    ret.addFunction(FunctionType.TOPIC);
	    ret.addTopic(this.getCategory());
	    ret.addTopicTerm(":" + this.getCategory());
	    return ret;
	}

	public void getNonLeafTokens(NonLeafTokenSet set, Context prev)
	{
		// The flushed token carries any context prefix, and the new token opens with the closing
		// parenthesis.
		boolean c = inOrderContextChange(set.curToken, prev);
		    set.tokens.addElement(set.curToken.toString());
        set.curToken = new StringBuffer();
		if (c) set.curToken.append(")");
	}

	public String getCategory()
	{
		return category;
	}

	public LabelName_ getLabelName() {
		return cat;
	}
}
