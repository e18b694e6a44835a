/*
 * Renders link tokens as plain text. Wiki links print only their label, or nothing when they have
 * none. Other links print their label followed by a space, or their URL when there is no label.
 */
package tsi.sdk.token;

import com.bralatix.sdk.token.LinkToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.WikiLinkToken;

import java.io.PrintWriter;

/**
 * Renders a LinkToken for text formats
 */
public final class LinkForText extends TokenRenderer {

    @Override
    public final boolean isEmpty(Token token, TokenContext tokenContext) {
        // Always reporting non-empty means render is invoked even for a wiki link without a label,
        // which then prints nothing.
        return false;
    }

    @Override
    public final void render(Token token, TokenContext tokenContext, PrintWriter out) {
        final LinkToken linkToken = (LinkToken) token;
        if (linkToken instanceof WikiLinkToken) {
            // wiki links print only their label, if any
            final String label = linkToken.getLabel();
            if (label != null) {
                out.print(label);
            }
        } else {
            final String label = linkToken.getLabel();
            if (label != null) {
                out.print(label);
                out.print(' ');
            } else {
                out.print(linkToken.getURL());
            }
        }
    }
}
