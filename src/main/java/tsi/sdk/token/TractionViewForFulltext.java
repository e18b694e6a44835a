/*
 * Writes the plain label of a reference token for fulltext output, reusing the link data that
 * TractionViewForText builds. Nothing is written when the token is not a reference token or the
 * link data is invalid. isEmpty reports the renderer empty whenever the token sits in a title.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;

import java.io.PrintWriter;

/**
 * Renders a [[reference]] token for fulltext. It is empty when
 * {@link TokenContext#isTitle()} is true.
 * 
 */
public class TractionViewForFulltext extends TokenRenderer {

    public TractionViewForFulltext(Configuration config) {
        super(config);
    }

    @Override public final void render(Token token, TokenContext tokenContext, PrintWriter out) {
        ReferenceToken refToken = getSupportedTokenType(token, tokenContext, ReferenceToken.class);
        if (refToken == null) {
            return;
        }
        // The link data is resolved against the token context's current scope, so no Scope has to
        // be passed in here.
        LinkData link = TractionViewForText.getLinkData(refToken, tokenContext);
        if (link.isValid()) {
            out.print(link.getLabel());
        }
    }
    
    @Override public final boolean isEmpty(Token token, TokenContext tokenContext) {
        return tokenContext.isTitle();
    }
}
