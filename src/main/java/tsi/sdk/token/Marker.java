/*
 * Prints tokens only when the context asks to include item ids: text tokens print their raw text,
 * and all others print their rapid-selector form.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.token.TextToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;

import java.io.PrintWriter;

/**
 * Prints a text token in tokens rendering mode.
 *
 */
public class Marker extends TokenRenderer {

    public Marker(Configuration config) {
        super(config);
    }
	
	@Override
	public void render(Token token, TokenContext tokenContext, PrintWriter out) {
		if (tokenContext.getIncludeItemIds()) {
			if (token instanceof TextToken) {
				out.print(((TextToken) token).getText());
			} else {
				token.printRapidSelectorFormat(tokenContext, out);
			}
		}
	}
	
	@Override
	public boolean isEmpty(Token token, TokenContext tokenContext) {
		// Mirrors the render condition, so the token counts as empty exactly when render would
		// print nothing.
		return !tokenContext.getIncludeItemIds();		
	}

}
