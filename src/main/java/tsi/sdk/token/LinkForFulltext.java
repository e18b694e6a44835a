/*
 * Writes link tokens as plain text for full-text output. Wiki links print only their label, while
 * other links print the label, a space, then the URL, each part only when non-null. Tokens that
 * aren't link tokens print nothing.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.token.LinkToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.WikiLinkToken;

import java.io.PrintWriter;

public class LinkForFulltext
    extends TokenRenderer
{
    @Override
    public void render(final Token token, final TokenContext tokenContext, final PrintWriter out)
    {
	final LinkToken linkToken = getSupportedTokenType(token, tokenContext, LinkToken.class);
	if (linkToken == null) {
	    return;
	}

	    if (linkToken instanceof WikiLinkToken) {
		// This is a wiki token, so only display the text
		final String label = linkToken.getLabel();
		if (label != null) {
		    out.print(label);
		}
	    }
	    else {
		final String label = linkToken.getLabel();
		if (label != null) {
		    out.print(label);
		    // With a label but no URL, the trailing space is still printed.
		    out.print(' ');
		}
		// write the URL when there is one
		final String url = linkToken.getURL();
		if (url != null) {
		    out.print(url);
		}
	    }
    }

    @Override
    public boolean isEmpty(final Token token, final TokenContext tokenContext)
    {
	return false;
    }

    public LinkForFulltext(final Configuration config)
    {
	super(config);
    }
}
