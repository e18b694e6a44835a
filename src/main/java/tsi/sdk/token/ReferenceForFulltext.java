package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;

import java.io.PrintWriter;

/**
 * A renderer class for reference tokens to produces a reference in text-only format.
 *
 */
public final class ReferenceForFulltext extends TokenRenderer {

	/**
	 * Constructor.
	 *
	 * @param config	The configuration for the rendering process.
	 */
    public ReferenceForFulltext(Configuration config) {
        super(config);
    }

	@Override
	public final void render(Token token, TokenContext tokenContext, PrintWriter out) {
		final ReferenceToken refToken = getSupportedTokenType(token, tokenContext, ReferenceToken.class);
		if (refToken == null) {
			return;
		}
		// LinkData is built against the context's current scope, as the HTML renderer does.
		final LinkData link = ReferenceForText.getLinkData(refToken, tokenContext);
		// An invalid reference prints nothing, yet isEmpty still reports false.
		if (link.isValid()) {
			out.print(link.getLabel());
		}
	}
	
	@Override
	public final boolean isEmpty(Token token, TokenContext tokenContext) {
		return false;				
	}

}
