/*
 * Author leaf of the search tree: it takes the user from each entry's author and tests it with the
 * spec-derived matcher from its parent class. Instances come from the shared factory or from a
 * filter term. A numeric term value that names a valid user is used as that user's id directly,
 * and anything else is resolved as an author spec. The leaf prints as "(A spec)" in pre-order and
 * "A(spec)" in-order, and each visitor method calls onAuthorMatchingFunction once because there
 * are no children.
 */
package tsi.eval;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.SearchFilterTerm;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.sdk.UserContext;

import tsi.view.URLspec;

/**
 * Matches entries whose author matches the author spec.
 */
public final class AuthorMatchingFunction
    extends AbstractAttributionMatchingFunction
{
    /**
     * Builds leaves from parsed data using the URL's user context; emptyAllowed is not consulted.
     */
    private static final FunctionFactory FACTORY = new FunctionFactory() {
        @Override
        public final EntryEvalFunction createLeaf(
            EntryEvalContext evalContext,
            URLspec url,
            String data,
            boolean emptyAllowed)
        {
            return AuthorMatchingFunction.createInstance(evalContext, data, url.getUserContext());
        }
    };

    public static final FunctionFactory getFactory()
    {
        return FACTORY;
    }

    public static AuthorMatchingFunction createInstance(
        EntryEvalContext evalContext,
        String authorSpec,
        UserContext userContext)
    {
        return new AuthorMatchingFunction(evalContext, authorSpec, getUserMatcher(authorSpec, userContext));
    }

    public static AuthorMatchingFunction createInstanceForFilter(
        EntryEvalContext evalContext,
        URLspec url,
        SearchFilterTerm term)
    {
        String authorSpec = term.getSearchValue();
        // Integer.MIN_VALUE is the fallback given to stringToInt and serves as the not-a-number
        // marker. For example, "42" gives user 42 if that user is valid, while "bob" or an id with
        // no valid user falls through to createInstance.
        int userId = NativeTypeConversion.stringToInt(authorSpec, Integer.MIN_VALUE);
        if (userId != Integer.MIN_VALUE) {
            User_ user = Engine.atoms.getUser(userId);
            if (user.isValid()) {
                return new AuthorMatchingFunction(evalContext, authorSpec, new SpecificUsersMatcher(ImmutableSet.of(user.getId())));
            }
        }
        return createInstance(evalContext, authorSpec, url.getUserContext());
    }

    /*
        private
    */

    private AuthorMatchingFunction(
        EntryEvalContext evalContext,
        String authorSpec,
        UserMatcher users)
    {
        super(evalContext, authorSpec, users);
    }

    @Override
    public final NodeType getType()
    {
        return NodeType.AUTHOR;
    }

    @Override
    protected final User_ getUser(Operand o) {
        // The cast requires the entry's author to be a User_.
        return (User_) o.entry.getAuthor();
    }

    @Override
    public final void printPreorder(StringBuilder result, EntryEvalContext prev)
    {
        boolean c = contextChange(result, prev);

        result.append("(A ");
        result.append(this.authorSpec);
        result.append(")");

        if (c) {
            result.append(")");
        }
    }

    @Override
    public final void printInorder(StringBuilder result, EntryEvalContext prev)
    {
        boolean c = inorderContextChange(result, prev);

        result.append("A(");
        result.append(this.authorSpec);
        result.append(")");

        if (c) {
            result.append(")");
        }
    }

    @Override
    public SearchExpressionList getSearchExpressions(SearchExpressionList ret, EntryEvalContext prev)
    {
        ret.addFunction(FunctionType.AUTHOR);
        // Adds the resolved users, not the spec text.
        ret.addAuthors(this.getAuthors(Engine.atoms));
        return ret;
    }

    @Override
    public void getNonLeafTokens(NonLeafTokenSet set, EntryEvalContext prev)
    {
        // Ends the current token with "A(" and starts a new one with ")". The spec itself is left
        // out of the tokens, and the surrounding text splits around the leaf.
        boolean c = inOrderContextChange(set.curToken, prev);

        set.curToken.append("A(");

        set.tokens.addElement(set.curToken.toString());

        set.curToken = new StringBuilder();
        set.curToken.append(")");

        if (c) {
            set.curToken.append(")");
        }
    }

    /*
        Visitor
    */

    @Override
    public final boolean visitPreOrder(Visitor visitor)
    {
        return visitor.onAuthorMatchingFunction(this);
    }

    @Override
    public final boolean visitInOrder(Visitor visitor)
    {
        return visitor.onAuthorMatchingFunction(this);
    }

    @Override
    public final boolean visitPostOrder(Visitor visitor)
    {
        return visitor.onAuthorMatchingFunction(this);
    }
}
