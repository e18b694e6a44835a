/*
 * Prints a reference token's link label for full text output, resolving link data through
 * TractionViewForText in the current scope; unsupported tokens and invalid links print nothing.
 */
package tsi.sdk.token;

import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;

import java.io.PrintWriter;

public class TractionViewForFulltext extends TokenRenderer
{
	@Override
	public final void render(Token token, TokenContext context, PrintWriter out)
	{
		ReferenceToken refToken =
			getSupportedTokenType(token, context, ReferenceToken.class);

		if (refToken == null)
			return;

		LinkData link = TractionViewForText.getLinkData(refToken, context);
		if (!link.isValid())
			return;

		out.print(link.getLabel());
	}

	@Override
	public final boolean isEmpty(Token token, TokenContext context)
	{
		// In a title this token counts as empty, unlike body text.
		return context.isTitle();
	}
}
