/*
 * Writes only the label of a reference token for text-only output, and only when its link data is
 * valid. It reports itself empty inside titles. getLinkData takes the scope from the token
 * context's current scope, so callers that have no Scope, such as the fulltext renderer, can reuse
 * the HTML link-data builder.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;

import java.io.PrintWriter;

/**
 * Renders a [[reference]] token for text-only output.
 * 
 */
public final class TractionViewForText extends TokenRenderer {

    public static final LinkData getLinkData(ReferenceToken refToken, TokenContext tokenContext) {
        return TractionViewForHtml.getLinkData(refToken,
                tokenContext, tokenContext.getContext().getCurrentScope());
    }

    public TractionViewForText(Configuration config) {
        super(config);
    }

    @Override public final void render(Token token, TokenContext tokenContext, PrintWriter out) {
        ReferenceToken refToken = getSupportedTokenType(token, tokenContext, ReferenceToken.class);
        if (refToken == null) {
            return;
        }
        LinkData link = getLinkData(refToken, tokenContext);
        if (link.isValid()) {
            out.print(link.getLabel());
        }
    }

    /**
     * Emptiness depends only on the title flag; outside titles, a token that is not a reference
     * still renders nothing.
     */
    @Override public final boolean isEmpty(Token token, TokenContext tokenContext) {
        return tokenContext.isTitle();
    }
}
