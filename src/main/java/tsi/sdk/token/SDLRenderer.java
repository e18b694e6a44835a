/*
 * Renders a token with an SDL template that the token itself can choose. The token's "=0" property
 * names the template; otherwise the template configured under the sdl property is used.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;

public class SDLRenderer
    extends SDLTokenRenderer
{

    /** The "sdl" property is optional here, since the token may name the template. */
    public SDLRenderer(Configuration config)
    {
        super(config, SimpleProperties.loadString(config, RENDERER_PROP_NAME_SDL));
    }

    @Override
    protected String getTemplate(Token token, TokenContext tokenContext, Scope scope)
    {
        // The superclass template is passed as the third argument, which serves as the fallback
        // when the token has no "=0" value.
        return SimpleProperties.loadString(token, "=0", super.getTemplate(token, tokenContext, scope));
    }
    
}
