/*
 * Prints link tokens as plain text. Wiki links print only their label, or nothing when there is
 * none. Other links print their label followed by a space, or their URL when unlabelled.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.token.LinkToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.WikiLinkToken;

import java.io.PrintWriter;

public final class LinkForText extends TokenRenderer {

    public LinkForText(Configuration config) {
        super(config);
    }
    
	@Override
	public final void render(Token token, TokenContext tokenContext, PrintWriter out) {
		// Non-link tokens are logged as unsupported and print nothing.
		if (!(token instanceof LinkToken)) {
			logUnsupportedTokenTypeWarning(token, tokenContext, LinkToken.class);
			return;
		}
		LinkToken link = (LinkToken)token;
		if (link instanceof WikiLinkToken) {
			String label = ((LinkToken)token).getLabel();
			if (label != null) {
				out.print(label);
			}			
		} else {
			String text = link.getLabel();
			if (text != null) {
				out.print(text);
				// The trailing space follows only a label, never a bare URL.
				out.print(' ');
			} else {
				out.print(link.getURL());
			}
		}
	}

	@Override
	public final boolean isEmpty(Token token, TokenContext context) {
		// Reports non-empty even for an unlabelled wiki link that prints nothing.
		return false;
	}

}
