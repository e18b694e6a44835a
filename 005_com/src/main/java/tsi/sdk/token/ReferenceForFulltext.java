package tsi.sdk.token;

import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;

import java.io.PrintWriter;

/**
 * This TokenRenderer is used to render TTML reference tokens for the full text search result.
 */
public final class ReferenceForFulltext extends TokenRenderer
{
	@Override
	public final void render(Token token, TokenContext context, PrintWriter out)
	{
		// Returns null for tokens that are not ReferenceTokens, which ends rendering with no
		// output.
		ReferenceToken refToken =
			getSupportedTokenType(token, context, ReferenceToken.class);

		if (refToken == null)
			return;

		// Link data is shared with the text renderer, so full text results show the same label as
		// plain text.
		LinkData link = ReferenceForText.getLinkData(refToken, context);
		// An unresolvable reference prints nothing, even though isEmpty claims something will
		// render.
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
