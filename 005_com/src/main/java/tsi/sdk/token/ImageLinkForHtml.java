/*
 * Fills the SDL scope for an image shown as a link: link class, link URL and target, label, source
 * URL, alt, size and border. Returns false for tokens that are not supported image tokens or when
 * the base scope setup returns false.
 */
package tsi.sdk.token;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.ImageToken;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;

import org.apache.commons.lang3.StringUtils;

public class ImageLinkForHtml extends SDLTokenRenderer {

    @Override
    public boolean modifyScope(Token token, TokenContext tok, Scope scope) {
        ImageToken imageToken = getSupportedTokenType(token, tok, ImageToken.class);
        if (imageToken == null) {
            return false;
        }

        if (super.modifyScope(token, tok, scope)) {
            SimpleProperties.saveString(scope, "linkClass", "defaultlink");
            SimpleProperties.saveString(scope, "linkurl", imageToken.getLinkURL(tok));
            // The link target comes from the current journal request.
            SimpleProperties.saveString(scope, "target", scope.getCurrentJournalRequest().getLinkTarget());
            SimpleProperties.saveString(scope, "imageLabel", imageToken.getLabel());
            SimpleProperties.saveString(scope, "src", imageToken.getTarget(tok).getUrl());
            String alt =imageToken.getAlt();
            // Alt is stored only when non-empty.
            if (StringUtils.isNotEmpty(alt)) {
                SimpleProperties.saveString(scope, "alt", alt);
            }
            // A width of 0 means no size was given, so neither width nor height is stored.
            if (imageToken.getWidth() != 0) {
                SimpleProperties.saveInt(scope, "width", imageToken.getWidth());
                SimpleProperties.saveInt(scope, "height", imageToken.getHeight());
            }
            SimpleProperties.saveInt(scope, "border", imageToken.getBorder());

            return true;
        }
        return false;
    }

    @Override
    public boolean isEmpty(Token token, TokenContext tokenContext) {
        return false;
    }

}
