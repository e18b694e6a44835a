package tsi.sdk.token;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;

import java.io.PrintWriter;

public final class TractionViewForText extends TokenRenderer
{
	/**
	 * Retrieve the link representation of the given view token.
	 *
	 * @param token A {@linkplain ViewToken} instance.
	 * @param context The token representation from which to retrieve the linkData.
	 */
	public static final LinkData getLinkData(ReferenceToken token, TokenContext context)
	{
		// Link properties go into the context's current scope because text output has none of its
		// own.
		Scope scope = context.getContext().getCurrentScope();

		return TractionViewForHtml.getLinkData(token, context, scope);
	}

	@Override
	public final void render(Token token, TokenContext context, PrintWriter out)
	{
		ReferenceToken refToken =
			getSupportedTokenType(token, context, ReferenceToken.class);

		if (refToken == null)
			return;

		LinkData link = getLinkData(refToken, context);
		if (!link.isValid())
			return;

		out.print(link.getLabel());
	}

	@Override
	public final boolean isEmpty(Token token, TokenContext context)
	{
		// Titles treat view tokens as empty.
		return context.isTitle();
	}
}
