/*
 * Fills an SDL scope for editing an image token. After the superclass's own scope changes, it
 * stores the token's text-only rapid selector wrapped in "[[ ]]", the target URL, the declared
 * size, a display mode, a decoration, the border and the alt text. It returns false, adding none
 * of these, when the token is not an image token or the superclass declines.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.ImageToken;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.util.TextFormat;

public class ImageForHtmlEdit extends SDLTokenRenderer
{
    public ImageForHtmlEdit(final Configuration config)
    {
        super(config);
    }
    
    @Override
    public boolean modifyScope(final Token token, final TokenContext tokenContext, final Scope scope)
    {
        final ImageToken imageToken = getSupportedTokenType(token, tokenContext, ImageToken.class);
        if (imageToken != null && super.modifyScope(token, tokenContext, scope))
        {
            final String rs;
            // The text-only format applies just while the rapid selector is read.
            // try-with-resources closes the resource when the read finishes.
            try (final Resource formatChange = tokenContext.changeOutputTextFormat(TextFormat.TEXT_ONLY))
            {
                rs = token.getRapidSelectorFormat(tokenContext);
            }
            SimpleProperties.saveString(scope, "rs", "[[ " + rs + " ]]");
            
            final ImageToken.ImageTarget imageTarget = imageToken.getTarget(tokenContext);
            SimpleProperties.saveString(scope, "src", imageTarget.getUrl());
            
            final int w = imageToken.getWidth();
            final int h = imageToken.getHeight();
            // A width of 0 means no declared size, so neither dimension is saved. Otherwise width
            // and height are saved together.
            if (w != 0)
            {
                SimpleProperties.saveInt(scope, "width", w);
                SimpleProperties.saveInt(scope, "height", h);
            }
            
            final String display = SimpleProperties.loadString(token, "display", "auto");
            if (display.equalsIgnoreCase("inline"))
            {
                SimpleProperties.saveString(scope, "display", "inline");
            }
            else if (display.equalsIgnoreCase("block"))
            {
                SimpleProperties.saveString(scope, "display", "block");
            }
            else if (w < 150 && h < 50)
            {
                SimpleProperties.saveString(scope, "display", "inline");
            }
            else
            {
                SimpleProperties.saveString(scope, "display", "block");
            }
            
            // Decoration is saved trimmed and lowercased, defaulting to "auto". It is not resolved
            // to shadow or none here.
            SimpleProperties.saveString(scope, "decoration", SimpleProperties.loadString(token, "decoration", "auto").trim().toLowerCase());
            
            SimpleProperties.saveInt(scope, "border", imageToken.getBorder());
            
            final String alt = imageToken.getAlt();
            if (alt != null)
            {
                SimpleProperties.saveString(scope, "alt", alt);
            }
            
            return true;
        }
        return false;
    }
}
