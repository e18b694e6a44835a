package tsi.sdk.token;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.AbstractSDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.tractionsoftware.commons.util.ObjectsUtil;

/**
 * custom/sdl
 * Outputs the configured SDL template inline
 */
public final class CustomSDLTokenRenderer extends AbstractSDLTokenRenderer {

    public static final String TOKEN_ATTR_NAME_SDL = "sdl";

    /**
     * Return the template from either the first (unnamed) property of 
     * the token or the token's "sdl" property.
     */
    @Override
    public final String getTemplate(final Token token, final TokenContext tokenContext, final Scope scope) {
        
        // A positional first property takes precedence over the named "sdl" property. The lambda
        // means "sdl" is read only when there is no unnamed property.
        return (String) ObjectsUtil.defaultIfNull(
                token.getFirstUnnamedProperty(),
                () -> SimpleProperties.loadString(token, TOKEN_ATTR_NAME_SDL));
    }
}
