/*
 * Leaf "U(name)" that matches entries by their updater and builds on the author matching of its
 * superclass. The constructor hands the name to the superclass, and the inherited author and
 * userId fields are then logged here. eval passes only entries whose entry info is not warped to
 * the latest version on to the superclass, and it rejects the rest.
 */
package tsi.eval;

import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.User_;

/**
 * Each instance of this class defines a "U(UpdatorName)" leaf of the evaluation tree.
 */
public class UpdateFunction extends AuthorFunction
{
	/**
	 * Constructor
	 */
	public UpdateFunction(String updator, Context c, boolean canAccessAddressBook)
	{
		super(updator, c, canAccessAddressBook);

		if (Debug.outEnabled())
		{
			Debug.out.println("Updator userid = " + author + " (" + userId + ")");
		}
	}

	@Override
	public NodeType getType()
	{
		return Function.NodeType.UPDATE;
	}

	/**
	 * Matches entries that are not warped to the latest version and whose author is this function's updator.
	 */
	@Override
	public Matches eval(Operand o)
	{
		if (Debug.outEnabled())
		{
			Debug.out.println("o.entry.getEntryInfo() = " + o.entry.getEntryInfo().toString());
			// This is for logging only; it does an extra user lookup by author id just to print
			// the name.
			Debug.out.println("o.entry.getEntryInfo().getAuthorId() = " + o.entry.getEntryInfo().getAuthorId() + "("
					+ Engine.atoms.getUser(o.entry.getEntryInfo().getAuthorId()).getName() + ")");
			Debug.out.println("o.entry.getEntryInfo().isWarpedToLatest() = " + o.entry.getEntryInfo().isWarpedToLatest());
		}

		// For example, an entry warped to its latest version gets a false Matches without any call
		// to the superclass.
		if (o.entry.getEntryInfo().isWarpedToLatest() == false)
		{
			return super.eval(o);
		}
		else
		{
			return new Matches(false);
		}
	}

	/**
	 * Returns the user associated with this type of function.
	 */
	@Override
	protected User_ getUser(Operand o)
	{
		// Returns the user named by the entry's author id, looked up through Engine.atoms on each
		// call.
		return Engine.atoms.getUser(o.entry.getEntryInfo().getAuthorId());
	}

	@Override
	public void printPreorder(StringBuffer result, Context prev)
	{
		boolean c = contextChange(result, prev);
		result.append("(U ");
		result.append(author);
		result.append(")");
		if (c)
		{
			result.append(")");
		}
	}

	@Override
	public void printInorder(StringBuffer result, Context prev)
	{
		boolean c = inorderContextChange(result, prev);
		result.append("U");
		result.append("(");
		result.append(author);
		result.append(")");
		if (c)
		{
			result.append(")");
		}
	}

	@Override
	public SearchExpressionList getSearchExpressions(SearchExpressionList ret, Context prev)
	{
		ret.addFunction(128L);
		return ret;
	}

	@Override
	public void getNonLeafTokens(NonLeafTokenSet set, Context prev)
	{
		// The name itself is not tokenized: "U(" ends the current token, and the new buffer starts
		// with ")".
		boolean c = inOrderContextChange(set.curToken, prev);
		set.curToken.append("U(");
		set.tokens.addElement(set.curToken.toString());
		set.curToken = new StringBuffer();
		set.curToken.append(")");
		if (c)
		{
			set.curToken.append(")");
		}
	}

}
