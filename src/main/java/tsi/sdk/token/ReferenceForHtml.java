package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.ReferenceToken;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;

import java.io.PrintWriter;
import java.util.function.Supplier;

/**
 * A renderer class for reference tokens to produce html output.
 *
 */
public class ReferenceForHtml extends SDLTokenRenderer {
	/**
	 * Gets the default link options for a token, using its rapid selector
	 * format as the fallback label.
	 * 
	 * @param token
	 *            the token being rendered
	 * @param tokenContext
	 *            the active context for this token
	 * @param scope
	 *            a current SDL scope to use for the result construction
	 * @return the link options
	 */
	public static final LinkData.LinkOptions getLinkOptions(
        final Token token, final TokenContext tokenContext, final Scope scope) {
		// The label supplier is lazy, so the RS expression is only computed if LinkData asks for a
		// fallback label.
		return LinkData.getDefaultLinkOptions(
          scope,       
          getDefaultLabelProvider(token, tokenContext), 
          tokenContext.getOutputTextFormat());
	}
	
	/**
	 * Gets the default label provider based on the token rapid selector
	 * format method.
	 * 
	 * @param token
	 *        a reference to the Traction content
	 * @param tokenContext
	 *        an the active context for this token
	 */
    public static final Supplier<String> getDefaultLabelProvider(final Token token, 
            final TokenContext tokenContext) {
		return () -> {
			return token.getRapidSelectorFormat(tokenContext);
        };
    }
    
	/**
	 * Gets the referenced entry options.
	 * 
	 * @param refToken
	 *            <p>
	 *            a reference to the Traction content
	 *            </p>
	 *            
	 * @param tokenContext
	 *            <p>
	 *            an the active context for this token
	 *            </p>
	 *            
	 * @return
	 *         <p>
	 *         a guaranteed non-null support for interpreting the inner
	 *         referenced element in a useful state and context
	 *         </p>
	 */
    public static final LinkData getLinkData(final ReferenceToken refToken, final TokenContext tokenContext, 
    		final Scope scope) {
      // Always goes through the factory method, which the documentation says never returns null.
      return LinkData.createInstanceForReferenceToken(
          refToken, tokenContext, getLinkOptions(refToken, tokenContext, scope));
	}

	/**
	 * Creates a new instance.
	 *
	 * @param config The configuration to use
	 */
	public ReferenceForHtml(Configuration config) {
		super(config);
	}

	@Override
	public void render(Token token, TokenContext tokenContext,
			PrintWriter out) {
		// When links are hidden, nothing is rendered and modifyScope is not called from here.
		if (tokenContext.getJournalRequest().getShowLinks()) {
			super.render(token, tokenContext, out);
		}
	}
	
    @Override
    public boolean modifyScope(final Token token, final TokenContext tokenContext, final Scope scope) {
        final ReferenceToken refToken = getSupportedTokenType(token, tokenContext, ReferenceToken.class);
        // Both a wrong token type and a parent rejection abandon the scope.
        if (refToken == null || !super.modifyScope(token, tokenContext, scope)) {
            return false;
        }

        // The link properties are written after the parent's, so they override any keys both set.
        getLinkData(refToken, tokenContext, scope).modifyScope(scope);
        return true;
    }

	@Override
	public boolean isEmpty(Token token, TokenContext tokenContext) {
		return false;
	}

}
