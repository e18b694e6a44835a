package tsi.sdk.token;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;

import java.io.PrintWriter;

/**
 * This {@linkplain TokenRenderer} will generate the HTML output for a
 * {@linkplain ViewToken}.
 */
public class TractionViewForHtml extends SDLTokenRenderer
{
	/**
	 * Retrieve the link representation of a {@linkplain ViewToken}.
	 *
	 * @param token The token to resolve on the context.
	 * @param context The token representation from which to retrieve the linkData.
	 * @param scope The scope into which the renderer will store other link properties.
	 */
	public static final LinkData getLinkData(ReferenceToken token, TokenContext context,
		Scope scope)
	{
		// Shares the reference link options so view links get the same default label and output
		// format.
		return LinkData.createInstanceForViewToken(token, context,
				ReferenceForHtml.getLinkOptions(token, context, scope));
	}

	@Override
	public void render(Token token, TokenContext context, PrintWriter out)
	{
		// Nothing renders when the journal request hides links.
		if (context.getJournalRequest().getShowLinks())
			super.render(token, context, out);
	}

	@Override
	public boolean modifyScope(Token token, TokenContext context, Scope scope)
	{
		ReferenceToken refToken =
			getSupportedTokenType(token, context, ReferenceToken.class);

		if (refToken == null)
			return false;

		// The parent scope setup must succeed before link properties are added.
		if (!super.modifyScope(token, context, scope))
			return false;

		getLinkData(refToken, context, scope).modifyScope(scope);

		return true;
	}

	@Override
	public boolean isEmpty(Token token, TokenContext context)
	{
		// We want to render something even if the reference is broken for display in the
		// appropriate context.  This implementation will always render something.
		return false;
	}
}
