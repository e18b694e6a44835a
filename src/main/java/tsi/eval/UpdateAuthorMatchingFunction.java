package tsi.eval;

import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.User_;
import core.traction.sdk.UserContext;

import tsi.view.URLspec;

/**
 * A matching function that evaluates entries based on the identity of the author of the 
 * entry's EntryInfo object. No user is matched when the entry is warped to its latest edit.
 */
public class UpdateAuthorMatchingFunction extends AbstractAttributionMatchingFunction {

	/**
	 * The FunctionFactory instance implementation for this class.
	 */
	private static final FunctionFactory FACTORY = new FunctionFactory()
	{
		@Override
		public final EntryEvalFunction createLeaf(EntryEvalContext evalContext, URLspec url, String data,
				boolean emptyAllowed)
		{
			// The emptyAllowed flag is ignored and the spec string is passed through unchecked;
			// the user context comes from the URL so the spec is resolved for the requesting user.
			return UpdateAuthorMatchingFunction.createInstance(evalContext, data, url.getUserContext());
		}
	};

	/**
	 * Return the FunctionFactory instance for this class.
	 * 
	 * @return A FunctionFactory implementation instance.
	 */
	public static final FunctionFactory getFactory()
	{
		return FACTORY;
	}

	/**
	 * A factory method to create a new instance for the given update author spec.
	 * @param evalContext The evaluation context.
	 * @param updateAuthorSpec The spec of the update author to match.
	 * @param userContext The user context used to resolve the spec.
	 * @return The new matching function.
	 */
	public static final UpdateAuthorMatchingFunction createInstance(EntryEvalContext evalContext,
			String updateAuthorSpec, UserContext userContext)
	{
		// The user matcher is resolved once here from the spec, so later evaluation does not
		// re-resolve the spec per entry.
		UpdateAuthorMatchingFunction ret = new UpdateAuthorMatchingFunction(
				evalContext,
				updateAuthorSpec,
				AbstractAttributionMatchingFunction.getUserMatcher(
						updateAuthorSpec,
						userContext));
		return ret;
	}

	private UpdateAuthorMatchingFunction(EntryEvalContext evalContext,
			String updater, UserMatcher user)
	{
		super(evalContext, updater, user);
		Debug.eval.println("Updator userid = ", this.authorSpec, " (", user, ")");
	}

	@Override
	public final NodeType getType()
	{
		return NodeType.UPDATE;
	}

	@Override
	public void printPreorder(StringBuilder strBldr, EntryEvalContext prevContext)
	{
		// When the evaluation context differs from the enclosing one, contextChange writes an
		// opening wrapper and returns true, and the extra ")" below closes it.
		final boolean c = this.contextChange(strBldr, prevContext);
		strBldr.append("(U ");
		strBldr.append(this.authorSpec);
		strBldr.append(")");
		if (c) strBldr.append(")");
	}

	@Override
	public void printInorder(StringBuilder strBldr, EntryEvalContext prevContext)
	{
		// Inorder form is "U(spec)", possibly wrapped in a context change that is closed by the
		// trailing ")".
		final boolean c = this.inorderContextChange(strBldr, prevContext);
		strBldr.append("U(");
		strBldr.append(this.authorSpec);
		strBldr.append(")");
		if (c) strBldr.append(")");
	}

	@Override
	public final SearchExpressionList getSearchExpressions(
			SearchExpressionList exprList, EntryEvalContext prevContext)
	{
		// Only the function type is recorded, not the author spec, so the search expression
		// narrows by kind and the match itself is left to evaluation.
		exprList.addFunction(FunctionType.UPDATE);
		return exprList;
	}

	@Override
	public void getNonLeafTokens(final NonLeafTokenSet NonLeafTokenSet,
			final EntryEvalContext prevContext)
	{
		// The token ending in "U(" is emitted, and a new token starts with ")"; the author spec is
		// the leaf between them and is not added here.
		final boolean c = this.inOrderContextChange(NonLeafTokenSet.curToken, prevContext);
		NonLeafTokenSet.curToken.append("U(");
		NonLeafTokenSet.tokens.addElement(NonLeafTokenSet.curToken.toString());
		NonLeafTokenSet.curToken = new StringBuilder();
		NonLeafTokenSet.curToken.append(")");
		if (c) NonLeafTokenSet.curToken.append(")");
	}

	@Override
	public final boolean visitPreOrder(Visitor visitor)
	{
		// All three traversal orders call the same visitor hook, since a leaf has no children to
		// order around.
		return visitor.onUpdateAuthorMatchingFunction(this);
	}

	@Override
	public final boolean visitInOrder(Visitor visitor)
	{
		return visitor.onUpdateAuthorMatchingFunction(this);
	}

	@Override
	public final boolean visitPostOrder(Visitor visitor)
	{
		return visitor.onUpdateAuthorMatchingFunction(this);
	}

	@Override
	protected final User_ getUser(final Operand operand)
	{
		final EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo = 
			operand.entry.getEntryInfo();
		// A warped-to-latest entry reports no update author, so this function never matches it.
		if (entryInfo.isWarpedToLatest()) return null;
		return Engine.atoms.getUser(entryInfo.getAuthorId());
	}
}
