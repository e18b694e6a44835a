package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;

import java.io.PrintWriter;

/**
 * Renders a token with an SDL template that the token itself can name.
 */
public class SDLRenderer
    extends SDLTokenRenderer
{
    
    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream)
    {
        return false;
    }

    @Override
    public String getTemplate(Token token, TokenContext tokenContext)
    {
        // The token property "=0" names the template; without it the parent's template is used.
        return SimpleProperties.loadString(token, "=0", super.getTemplate(token, tokenContext));
    }
    
}
