/*
 * Abstract node of a search expression tree: each node has a Context, evaluates an Operand into
 * Matches, and renders itself in preorder, inorder and display text. The context helpers compare
 * the caller's context with the node's own. When they differ, they open a group and return true,
 * so the caller appends the closing ")".
 */
package tsi.eval;

import java.util.List;

public abstract class Function
{
	public static enum NodeType {
		AND, OR, NOT, PROJECT, ITEM, TYPE, STATUS, AUTHOR, UPDATE, CONTAINS, ID, EXPANSION, NUMBER, INDEXTYPE, FILTER
	}

	public Context context = null;

	public Function(final Context c)
	{
		this.context = c;
	}

	public abstract Matches eval(Operand o);

	public boolean hasNodeType(NodeType type) {
		return type == getType();
	}

	/**
	 * This base version checks only this node and adds it when its type matches.
	 */
	public void findNodes(NodeType type, List<Function> nodes) {
		if (type == this.getType()) {
			nodes.add(this);
		}
	}

	public abstract void	printPreorder(StringBuffer s, Context prev);
	public abstract void	printInorder(StringBuffer s, Context prev);
	public abstract void	printDisplayText(StringBuffer s, Context prev);
	public abstract void	getNonLeafTokens(NonLeafTokenSet s, Context prev);

	public abstract NodeType	getType();

	public boolean includesHiddenArticles() {
		return false;
	}

	/**
	 * Adds the function types and terms of this node to the given list.
	 */
	public abstract SearchExpressionList getSearchExpressions(SearchExpressionList sel, Context prev);

	/**
	 * The inorder form writes "ctx(", the same as inorderContextChange below.
	 */
	public boolean inOrderContextChange(StringBuffer result, Context prev)
	{
		if (!prev.equals(this.context)) {
			result.append(this.context.toString());
			result.append("(");
			return true;
		}
		return false;
	}

	/**
	 * The preorder form writes "(ctx " before the node's text.
	 */
	public boolean contextChange(StringBuffer result, Context prev)
	{
		if (!prev.equals(this.context)) {
			result.append("(");
			result.append(this.context.toString());
			result.append(" ");
			return true;
		}

		return false;
	}

	public boolean inorderContextChange(StringBuffer result, Context prev)
	{
		if (!prev.equals(this.context)) {
			result.append(this.context.toString());
			result.append("(");
			return true;
		}

		return false;
	}
}
