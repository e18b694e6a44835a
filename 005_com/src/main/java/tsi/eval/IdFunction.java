/*
 * Matches the single item of an entry whose index equals the given number. For example, on an
 * entry with 3 items ID(2) matches item 2, and ID(3) matches nothing.
 */
package tsi.eval;

import java.util.Vector;

public class IdFunction extends Function
{
	private int number = -1;

	/**
	 * A non-integer argument such as "x" throws EvalSyntaxException, not NumberFormatException.
	 */
	public IdFunction(String number, Context c)
	{
		super(c);
		try
		{
			this.number = Integer.parseInt(number);
		}
		catch (NumberFormatException nfe)
		{
			throw new EvalSyntaxException(
					"The number function must have integral arguements");
		}
	}

	public Function.NodeType getType() {
		return Function.NodeType.ID;
	}

	public Matches eval(Operand o)
	{
		Matches m;
		// check range
		if (this.getNumber() < o.entry.getEntryInfo().getItemCount()) {
			MatchItem mi = new MatchItem(this.getNumber());
			Vector<MatchItem> v = new Vector<MatchItem>();
			v.addElement(mi);
			m = new Matches(v);
		}
		else m = new Matches(false);
		return m;
	}

	public void printPreorder(StringBuffer result, Context prev)
	{
		boolean c = contextChange(result, prev);

		result.append("(ID ");
		result.append(this.getNumber());
		result.append(")");
		if (c) result.append(")");
	}

	public void printInorder(StringBuffer result, Context prev)
	{
		boolean c = inorderContextChange(result, prev);

		result.append("ID(");
		result.append(this.getNumber());
		result.append(")");
		if (c) result.append(")");
	}

	/**
	 * Display text is the same as the inorder form.
	 */
	public void printDisplayText(StringBuffer result, Context prev)
	{
		this.printInorder(result, prev);
	}

    public SearchExpressionList getSearchExpressions(SearchExpressionList ret, Context prev)
	{
	    ret.addFunction(FunctionType.ITEM_ID);
	    return ret;
	}

	/**
	 * Closes the current token after "ID(" and starts the next with ")". The number itself is not
	 * added to the tokens.
	 */
	public void getNonLeafTokens(NonLeafTokenSet set, Context prev)
	{
		boolean c = inOrderContextChange(set.curToken, prev);

		set.curToken.append("ID(");
		set.tokens.addElement(set.curToken.toString());
		set.curToken = new StringBuffer();
		set.curToken.append(")");

		if (c) set.curToken.append(")");
	}     

	public int getNumber()
	{
		return number;
	}

	public void setNumber(int number)
	{
		this.number = number;
	}
}
