package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.token.ConfiguredToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.WikiLink;
import com.bralatix.sdk.token.WikiLinkToken;

import java.io.PrintWriter;

/**
 * A renderer for links in text and edit formats.
 *
 */
public final class LinkForTextEdit extends TokenRenderer {

	/**
	 * Constructor.
	 *
	 * @param config	The configuration for the rendering process.
	 */
	public LinkForTextEdit(Configuration config) {
		super(config);
	}

	@Override
	public void render(Token token, TokenContext tokenContext, PrintWriter out) {
		// An auto-created token prints its source text as written, not as a bracketed link.
		if (token instanceof ConfiguredToken && 
				((ConfiguredToken) token).wasAutomaticallyCreated()) {
			// Don't print out linked html text if it was auto-created in wiki
			// syntax.
			out.print(((ConfiguredToken) token).getText());
		} else if (token instanceof WikiLinkToken) {
			WikiLink wikiLink = ((WikiLinkToken) token).getWikiLink();
			// A null wiki link prints a fixed comment instead of the link.
			if (wikiLink == null) {
				// This happens if the named page had been deleted
				out.print("[[ #link to named page in deleted project removed ]]");
			} else {
				wikiLink.printWikiLinkText(out);
			}
		} else {
			// Any other token is written as an RS expression inside "[[ ]]".
			out.print("[[ ");
			token.printRapidSelectorFormat(tokenContext, out);
			out.print(" ]]");
		}
	}

	@Override		
	public boolean isEmpty(Token token, TokenContext context) {
		return false;
	}
	
}
