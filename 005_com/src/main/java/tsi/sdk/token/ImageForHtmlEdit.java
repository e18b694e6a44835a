/*
 * Fills the SDL scope for editing an image token: the rapid selector text wrapped as "[[ ... ]]",
 * the source URL, the token's declared size, a display mode, decoration, border and alt. Returns
 * false for tokens that are not supported image tokens or when the base scope setup returns false.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.ImageToken;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.util.TextFormat;

public class ImageForHtmlEdit extends SDLTokenRenderer {

    @Override
    public boolean modifyScope(Token token, TokenContext tok, Scope scope) {
        ImageToken imageToken = getSupportedTokenType(token, tok, ImageToken.class);
        if (imageToken == null) {
            return false;
        }

        if (super.modifyScope(token, tok, scope)) {
            // Create the Rapid Selector version through reformatting!
            final String rs;
            // Text-only output format applies only while the rapid selector text is read, since
            // the Resource is closed at the end of the try block.
            try (Resource formatChange = tok.changeOutputTextFormat(TextFormat.TEXT_ONLY)) {
                rs = token.getRapidSelectorFormat(tok);
            }
            SimpleProperties.saveString(scope, "rs", "[[ " + rs + " ]]");

            ImageToken.ImageTarget target = imageToken.getTarget(tok);
            SimpleProperties.saveString(scope, "src", target.getUrl());
            {
                int w = imageToken.getWidth();
                int h = imageToken.getHeight();
                // A width of 0 means no size was given, so neither width nor height is stored.
                if (w != 0) {
                    SimpleProperties.saveInt(scope, "width", w);
                    SimpleProperties.saveInt(scope, "height", h);
                }

                String display = SimpleProperties.loadString(token, "display", "auto");
                if (display.equalsIgnoreCase("inline")) {
                    SimpleProperties.saveString(scope, "display", "inline");
                } else if (display.equalsIgnoreCase("block")) {
                    SimpleProperties.saveString(scope, "display", "block");
                } else {
                    // Auto: small images are shown inline, larger ones as block.
                    if (w < 150 && h < 50) {
                        SimpleProperties.saveString(scope, "display", "inline");
                    } else {
                        SimpleProperties.saveString(scope, "display", "block");
                    }
                }
            }

            // Add decoration.
            SimpleProperties.saveString(scope, "decoration", SimpleProperties.loadString(token, "decoration", "auto").trim().toLowerCase());
            // Add border.
            SimpleProperties.saveInt(scope, "border", imageToken.getBorder());

            // Add hover alt text.
            String alt = imageToken.getAlt();
            if (alt != null) {
                SimpleProperties.saveString(scope, "alt", alt);
            }
            return true;
        }
        return false;
    }

}
