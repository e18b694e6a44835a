package tsi.sdk.token;

import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.URLToken;

import java.io.PrintWriter;

/**
 * This {@linkplain TokenRenderer} will render {@linkplain URLToken}s for text output.
 */
public final class URLForText extends TokenRenderer
{
	@Override
	public final void render(Token token, TokenContext context, PrintWriter out)
	{
		// Non-URL tokens are logged and print nothing.
		if (!(token instanceof URLToken urlToken))
		{
			logUnsupportedTokenTypeWarning(token, context, URLToken.class);
			return;
		}

		String url = urlToken.getURL();
		// A null URL prints nothing even though isEmpty reports non-empty.
		if (url != null)
		{
			out.print(url);
		}
	}

	@Override
	public final boolean isEmpty(Token token, TokenContext context)
	{
		// This implementation will always render something.
		return false;
	}
}
