/*
 * Prints marker tokens only when the token context asks for item ids: text tokens print their
 * text, and other tokens print their selector format. When ids are off, isEmpty reports the marker
 * as empty, and render writes nothing.
 */
package tsi.sdk.token;

import com.bralatix.sdk.token.TextToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;

import java.io.PrintWriter;

public class Marker extends TokenRenderer {

    @Override
    @SuppressWarnings("boxing")
    public void render(final Token token,
            final TokenContext tokenContext,
            final PrintWriter out) {

        // Repeating the check here keeps render silent even if it is called while item ids are
        // excluded.
        if (tokenContext.getIncludeItemIds()) {
            if (token instanceof TextToken) {
                out.print(((TextToken) token).getText());

            } else {
                token.printRapidSelectorFormat(tokenContext, out);
            }
        }
    }

    @Override
    public boolean isEmpty(final Token token, final TokenContext tokenContext) {
        //don't render the marker if we're not showing item ids
        return !tokenContext.getIncludeItemIds();
    }
}
