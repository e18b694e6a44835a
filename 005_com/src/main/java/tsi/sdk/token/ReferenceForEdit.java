package tsi.sdk.token;

import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;

import java.io.PrintWriter;

/**
 * Renders a reference token for editing as its rapid selector format; any other token type is only
 * logged and prints nothing.
 */
public class ReferenceForEdit extends TokenRenderer
{
	@Override
	public void render(Token token, TokenContext context, PrintWriter out)
	{
		if (token instanceof ReferenceToken refToken)
		{
			refToken.printRapidSelectorFormat(context, out);
		}
		else
		{
			// Nothing is written for unsupported tokens, though isEmpty still reports non-empty.
			logUnsupportedTokenTypeWarning(token, context, ReferenceToken.class);
		}
	}

	@Override
	public boolean isEmpty(Token token, TokenContext context)
	{
		// We want to render something even if the reference is broken for display in the
		// appropriate context.  This implementation will always render something.
		return false;
	}
}
