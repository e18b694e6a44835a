package tsi.sdk.token;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;

import java.io.PrintWriter;

/**
 * This {@linkplain TokenRenderer} will render TTML reference tokens for text output.
 */
public final class ReferenceForText extends TokenRenderer
{
	/**
	 * Retrieve the link representation of the given reference token.
	 *
	 * @param token A {@linkplain ReferenceToken} instance.
	 * @param context The token representation from which to retrieve the linkData.
	 */
	public static final LinkData getLinkData(ReferenceToken token, TokenContext context)
	{
		// Text output has no renderer scope of its own, so the context's current scope receives
		// link properties.
		Scope scope = context.getContext().getCurrentScope();
		return ReferenceForHtml.getLinkData(token, context, scope);
	}

	@Override
	public final void render(Token token, TokenContext context, PrintWriter out)
	{
		ReferenceToken refToken =
			getSupportedTokenType(token, context, ReferenceToken.class);

		if (refToken == null)
			return;

		// A broken reference prints nothing here.
		LinkData link = getLinkData(refToken, context);
		if (!link.isValid())
			return;

		out.print(link.getLabel());
	}

	@Override
	public final boolean isEmpty(Token token, TokenContext context)
	{
		// We want to render something even if the reference is broken for display in the
		// appropriate context.  This implementation will always render something.
		return false;
	}
}
