package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;

import java.io.PrintWriter;

/**
 * A renderer class for reference tokens to produces text in edit format.
 *
 */
public class ReferenceForEdit extends TokenRenderer {

	/**
	 * Constructor.
	 *
	 * @param config The configuration for the rendering process.
	 */
	public ReferenceForEdit(Configuration config) {
		super(config);
	}

	@Override
	public void render(Token token, TokenContext tokenContext, PrintWriter out) {
		// Non-reference tokens print nothing.
		final ReferenceToken refToken = getSupportedTokenType(token, tokenContext, ReferenceToken.class);
		if (refToken == null) {
			return;
		}
		// Edit format is the bare RS expression, without the "[[ ]]" brackets other edit renderers
		// add.
		refToken.printRapidSelectorFormat(tokenContext, out);
	}
	
	@Override		
	public boolean isEmpty(Token token, TokenContext context) {
		return false;
	}

}
