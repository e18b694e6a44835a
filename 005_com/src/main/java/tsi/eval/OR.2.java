/*
 * Joins two child expressions of the evaluation tree as a disjunction. Evaluation runs both
 * children on the same operand and merges their Matches. Filter application, the printers and the
 * search and token collectors each visit the left child, then the right, and pass this node's
 * context down as the previous context.
 */
package tsi.eval;

import com.bralatix.sdk.view.FilterEntryFormat;

/**
 * OR
 */
public class OR extends BinaryFunction
{
	/**
	* Constructor
	 */
	public OR(String op, Function lhs, Function rhs, Context c)
	{	super(op, lhs, rhs, c);
	}


	@Override
	public NodeType getType()
	{	return NodeType.OR;
	}


	@Override
	public Matches eval(Operand o)
	{
		// Both sides are always evaluated; there is no short-circuit on the left result.
		Matches lm = getLhs().eval(o);
		// Equal degrees, for example 2 and 2, fail the strict test below, so rm is the one that
		// receives the Or call.
		Matches rm = getRhs().eval(o);

		// Make sure the first operand is the one with the highest degree
		if(lm.getDegree() > rm.getDegree())
		{	return lm.Or(rm, o, context);
		}
		else
		{	return rm.Or(lm, o, context);
		}
	}


	@Override
	public boolean applyFilterFunctionsToFilter(FilterEntryFormat filter, boolean not)
	{
		// These are two separate statements so both children write to the filter; l || r on the
		// calls would skip the right side whenever the left returned true.
		boolean l = getLhs().applyFilterFunctionsToFilter(filter, not);
		boolean r = getRhs().applyFilterFunctionsToFilter(filter, not);

		return l || r;
	}


	@Override
	public void printPreorder(StringBuffer result, Context prev)
	{
		// The helper may write a context prefix into result; when it returns true, a matching
		// closing parenthesis is added at the end.
		boolean c = contextChange(result, prev);
		result.append("(");
		result.append("OR ");
		getLhs().printPreorder(result, context);
		result.append(" ");
		getRhs().printPreorder(result, context);
		result.append(")");
		if(c) result.append(")");
	}


	@Override
	public void printInorder(StringBuffer result, Context prev)
	{
		boolean c = inorderContextChange(result, prev);
		result.append("(");
		getLhs().printInorder(result, context);
		result.append(" OR ");
		getRhs().printInorder(result, context);
		result.append(")");
		if(c) result.append(")");
	}


	/** Prints a user-readable expression.
	 * Basically this prints an inorder traversal of the tree but without the leaf expressions prefix characters.
	 */
	@Override
	public void printDisplayText(StringBuffer result, Context prev)
	{	boolean c = inorderContextChange(result, prev);
		result.append("(");
		getLhs().printDisplayText(result, context);
		result.append(" OR ");
		getRhs().printDisplayText(result, context);
		result.append(")");
		if(c) result.append(")");
	}


	@Override
	public SearchExpressionList getSearchExpressions(SearchExpressionList ret, Context prev)
	{
		ret.addFunction(2L);
		getLhs().getSearchExpressions(ret, context);
		getRhs().getSearchExpressions(ret, context);
		ret.hasOr = true;
		return ret;
	}


	@Override
	public void getNonLeafTokens(NonLeafTokenSet set, Context prev)
	{
		boolean c = inOrderContextChange(set.curToken, prev);
		set.curToken.append("(");
		getLhs().getNonLeafTokens(set, context);
		set.curToken.append(' ');
		set.curToken.append(getOp());
		set.curToken.append(' ');
		getRhs().getNonLeafTokens(set, context);
		set.curToken.append(")");
		if(c) set.curToken.append(")");
	}


	@Override
	public boolean includesHiddenArticles()
	{
		return getLhs().includesHiddenArticles() || getRhs().includesHiddenArticles();
	}


}
