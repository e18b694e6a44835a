/*
 * Prints reference tokens as their plain-text label. getLinkData builds the link data through
 * ReferenceForHtml using the context's current scope, so text output shares the HTML renderer's
 * label options; ReferenceForFulltext calls it too.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;

import java.io.PrintWriter;

/**
 * A renderer class for reference tokens to produces a reference in 
 * text-only format.
 *
 */
public final class ReferenceForText extends TokenRenderer {
	
	/**
	 * Uses the scope active in the context at call time, not a new one, to build the link options.
	 */
	public static final LinkData getLinkData(final ReferenceToken refToken, final TokenContext tokenContext) {
        return ReferenceForHtml.getLinkData(refToken, tokenContext, tokenContext.getContext().getCurrentScope());
	}

	/**
	 * Constructor.
	 *
	 * @param config	The configuration for the rendering process.
	 */
    public ReferenceForText(Configuration config) {
        super(config);
    }

	@Override
	public final void render(Token token, TokenContext tokenContext, PrintWriter out) {
		final ReferenceToken refToken = getSupportedTokenType(token, tokenContext, ReferenceToken.class);
		if (refToken == null) {
			return;
		}	
		final LinkData link = getLinkData(refToken, tokenContext);
		// An invalid link prints nothing at all.
		if (link.isValid()) {
			out.print(link.getLabel());
		}
	}
	
	@Override
	public final boolean isEmpty(Token token, TokenContext tokenContext) {
		// Always non-empty, even when an invalid link printed nothing.
		return false;				
	}

}
