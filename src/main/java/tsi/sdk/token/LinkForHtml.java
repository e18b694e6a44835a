/*
 * Renders link tokens into an HTML template scope. It builds LinkData with options from
 * ReferenceForHtml.getLinkOptions and copies it into the scope after the base renderer's own
 * modifyScope succeeds.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.LinkToken;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;

public class LinkForHtml
    extends SDLTokenRenderer
{

    /**
     * Builds the LinkData without touching the scope; modifyScope below is what writes it.
     */
    public static final LinkData getLinkData
	(
	    final LinkToken linkToken
	    , final TokenContext tokenContext
	    , final Scope scope
	)
    {
	return
	    LinkData.createInstanceForLinkToken
	    (
		linkToken
		, tokenContext
		, ReferenceForHtml.getLinkOptions(linkToken, tokenContext, scope)
	    )
	;
    }
    
    public LinkForHtml(final Configuration config)
    {
	super(config);
    }
    @Override
    public boolean modifyScope(final Token token, final TokenContext tokenContext, final Scope scope)
    {
	final LinkToken linkToken = getSupportedTokenType(token, tokenContext, LinkToken.class);
	
	// Non-link tokens, or a base renderer that declines, return false with no link values written.
	if ((linkToken == null) || !super.modifyScope(token, tokenContext, scope)) {
            return false;
	}

	getLinkData(linkToken, tokenContext, scope)
	.modifyScope(scope);

	return true;

    }

    @Override
    public boolean isEmpty(final Token token, final TokenContext tokenContext)
    {
	return false;
    }
}
