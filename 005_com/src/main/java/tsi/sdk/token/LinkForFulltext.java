package tsi.sdk.token;

import com.bralatix.sdk.token.LinkToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.WikiLinkToken;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Renders a link as plain text: its label and, for non-wiki links, its URL.
 */
public class LinkForFulltext extends TokenRenderer {

	/**
	 * The token is cast to LinkToken with no check, so this renderer must be registered only for
	 * link tokens.
	 */
	@Override
	public void render(Token token, TokenContext info, PrintWriter out) throws IOException {
		LinkToken link = (LinkToken) token;
		if (link instanceof WikiLinkToken) {
			String label = link.getLabel();
			if (label != null) out.print(label);
		} else {
			String title = link.getLabel();
			if (title != null) {out.print(title); out.print(' ');}
			// Non-wiki links print the URL when there is one, after the label and a space when a label
			// exists.
			String url = link.getURL();
			if (url != null) out.print(url);
		}
	}
	
	/**
	 * Links are never treated as empty, even when there is nothing to print.
	 */
	@Override
	public boolean isEmpty(Token token, TokenContext info) {
		return false;
	}

}
