/*
 * Renders tokens as editable source text. An automatically created configured token prints its
 * stored text. A wiki link prints its wiki-link text, or a fixed bracketed note when its link is
 * null. Any other token prints its selector format between "[[ " and " ]]".
 */
package tsi.sdk.token;

import com.bralatix.sdk.token.ConfiguredToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.WikiLink;
import com.bralatix.sdk.token.WikiLinkToken;

import java.io.PrintWriter;

public final class LinkForTextEdit extends TokenRenderer {

    @Override
    public boolean isEmpty(final Token token, final TokenContext context) {
        return false;
    }

    @Override
    public void render(final Token token, final TokenContext tokenContext, final PrintWriter out) {
        // This check runs first, so the automatically created case takes precedence over the
        // wiki-link and bracketed branches.
        if (ConfiguredToken.class.isInstance(token) && ((ConfiguredToken)token).wasAutomaticallyCreated()) {
            out.print(((ConfiguredToken)token).getText());

        } else if (WikiLinkToken.class.isInstance(token)) {
            final WikiLink link = ((WikiLinkToken) token).getWikiLink();
            if (link == null) {
                out.print("[[ #link to named page in deleted project removed ]]");

            } else {
                link.printWikiLinkText(out);
            }

        } else {
            out.print("[[ ");
            token.printRapidSelectorFormat(tokenContext, out);
            out.print(" ]]");
        }
    }
}
