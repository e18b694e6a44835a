/*
 * Author filter: matches entries whose author satisfies the spec. Instances come from the factory
 * for parsed leaf data or from createInstanceForFilter, which first tries the filter value as a
 * user id and then falls back to general spec resolution. Preorder printing gives "(A spec)" and
 * inorder printing gives "A(spec)", each with an extra closing parenthesis when the context
 * changed. getSearchExpressions reports the AUTHOR function with the resolved authors, and all
 * three visit orders call the same visitor hook.
 */
package tsi.eval;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.SearchFilterTerm;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.sdk.UserContext;

import tsi.view.URLspec;

public final
class AuthorMatchingFunction extends AbstractAttributionMatchingFunction
{
	private static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public final EntryEvalFunction createLeaf(
			EntryEvalContext evalContext, URLspec url, String data, boolean emptyAllowed
		) {
			// The user context comes from the URL; emptyAllowed is ignored.
			return AuthorMatchingFunction.createInstance(evalContext, data, url.getUserContext()) ;
		}
	} ;
	public static final FunctionFactory getFactory() { return FACTORY; }

	public static AuthorMatchingFunction createInstance(
		EntryEvalContext evalContext, String authorSpec, UserContext userContext
	) {
		return new AuthorMatchingFunction(evalContext, authorSpec, getUserMatcher(authorSpec, userContext)) ;
	}

	public static AuthorMatchingFunction createInstanceForFilter(
		EntryEvalContext evalContext, URLspec url, SearchFilterTerm term
	) {
		String authorSpec = term.getSearchValueText() ;
		// Integer.MIN_VALUE marks text that is not a number. For example, "42" looks up user 42,
		// while "bob" goes straight to createInstance. A number that names an invalid user also
		// falls through and is resolved as a name or email.
		int userId = NativeTypeConversion.stringToInt(authorSpec, Integer.MIN_VALUE) ;
		if ( userId != Integer.MIN_VALUE ) {
			User_ user = Engine.atoms.getUser(userId) ;
			if ( user.isValid() ) {
				return new AuthorMatchingFunction(
					evalContext, authorSpec,
					new SpecificUsersMatcher(ImmutableSet.of(user.getId()))
				) ;
			}
		}
		return createInstance(evalContext, authorSpec, url.getUserContext()) ;
	}

	private AuthorMatchingFunction(
		EntryEvalContext evalContext, String authorSpec, UserMatcher users
	) {
		super(evalContext, authorSpec, users) ;
	}

	@Override
    public final NodeType getType() { return NodeType.AUTHOR; }

	/**
	 * The cast requires the entry's author to be a User_.
	 */
	@Override
	protected final User_ getUser(Operand o) { return (User_)o.entry.getAuthor() ; }

	@Override
	public final void printPreorder(StringBuilder result, EntryEvalContext prev)
	{
			// contextChange may write an opening context; c says whether one more ")" is needed to
			// close it.
			boolean c = contextChange(result, prev) ;
			result.append("(A ") ;
			result.append(authorSpec) ;
			result.append(")") ;
			if (c)
					result.append(")") ;
	}

	@Override
	public final void printInorder(StringBuilder result, EntryEvalContext prev)
	{
			boolean c = inorderContextChange(result, prev) ;
			result.append("A(") ;
			result.append(authorSpec) ;
			result.append(")") ;
			if (c)
					result.append(")") ;
	}

	@Override
	public SearchExpressionList getSearchExpressions(SearchExpressionList ret, EntryEvalContext prev)
	{
		ret.addFunction(FunctionType.AUTHOR);
		// Authors are resolved against Engine.atoms on each call; for a pattern matcher that means
		// scanning all users.
		ret.addAuthors(getAuthors(Engine.atoms)) ;
		return ret;
	}

	@Override
	public void getNonLeafTokens(NonLeafTokenSet set, EntryEvalContext prev)
	{
		// "A(" finishes the current token and the closing parenthesis starts a new one, so the
		// spec text is in neither token.
		boolean c = inOrderContextChange(set.curToken,prev);
		set.curToken.append("A(");
		set.tokens.addElement(set.curToken.toString());
		set.curToken = new StringBuilder();
		set.curToken.append(")");

		if (c)
			set.curToken.append(")");
	}

	/*** Visitation ****/
	@Override
	public final boolean visitPreOrder(Visitor visitor) { return visitor.onAuthorMatchingFunction(this) ; }

	@Override
	public final boolean visitInOrder(Visitor visitor) { return visitor.onAuthorMatchingFunction(this) ; }

	@Override
	public final boolean visitPostOrder(Visitor visitor) { return visitor.onAuthorMatchingFunction(this) ; }
}
