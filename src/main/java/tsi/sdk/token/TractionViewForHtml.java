/*
 * Renders a reference token through this renderer's SDL template for HTML. render only hands off
 * to the superclass when the journal request shows links. modifyScope first lets the superclass
 * prepare the scope, then adds link data built from the token, the context and the HTML link
 * options. The static getLinkData is also the builder that the text and fulltext renderers call.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;

import java.io.PrintWriter;

/**
 * Renders a [[reference]] token for HTML.
 */
public class TractionViewForHtml extends SDLTokenRenderer {

    public static final LinkData getLinkData(ReferenceToken refToken, TokenContext tokenContext, Scope scope) {
        return LinkData.createInstanceForViewToken(refToken,
                tokenContext, ReferenceForHtml.getLinkOptions(refToken, tokenContext, scope));
    }
    
    public TractionViewForHtml(Configuration config) {
        super(config);
    }

    @Override public void render(Token token, TokenContext tokenContext, PrintWriter out) {
        // When links are hidden nothing is written at all, even though isEmpty still returns
        // false.
        if (tokenContext.getJournalRequest().getShowLinks()) {
            super.render(token, tokenContext, out);
        } 
    }

    @Override public boolean modifyScope(Token token, TokenContext tokenContext, Scope scope) {
        ReferenceToken refToken = getSupportedTokenType(token, tokenContext, ReferenceToken.class);
        if (refToken == null) {
            return false;
        }
        // Link data is added only after the superclass has accepted the scope; a false from it is
        // passed on unchanged.
        if (super.modifyScope(token, tokenContext, scope)) {
            getLinkData(refToken, tokenContext, scope).modifyScope(scope);
            return true;
        } else {
            return false;
        }
    }

    @Override public boolean isEmpty(Token token, TokenContext tokenContext) {
        return false;
    }
}
