/*
 * Fills a template scope with the values needed to render an image token as an HTML link: link
 * class, link URL, link target, label, image source, optional alt text and size, and border. The
 * base renderer's modifyScope must succeed first. A token that isn't an ImageToken yields false
 * and leaves the image values unset.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.ImageToken;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;

import org.apache.commons.lang3.StringUtils;

public class ImageLinkForHtml extends SDLTokenRenderer {
    public ImageLinkForHtml(final Configuration config) {
	super(config);
    }

    @Override
    public boolean modifyScope(final Token token, final TokenContext tokenContext, final Scope scope) {
	final ImageToken imageToken = getSupportedTokenType(token, tokenContext, ImageToken.class);
	
	if ((imageToken == null) || !super.modifyScope(token, tokenContext, scope)) {
	    return false;
	}
	
	SimpleProperties.saveString(scope, "linkClass", "defaultlink");

	SimpleProperties.saveString(scope, "linkurl", imageToken.getLinkURL(tokenContext));
	
	// The link target comes from the current journal request, not from the token.
	SimpleProperties.saveString(scope, "target", scope.getCurrentJournalRequest().getLinkTarget());
	SimpleProperties.saveString(scope, "imageLabel", imageToken.getLabel());
	SimpleProperties.saveString(scope, "src", imageToken.getTarget(tokenContext).getUrl());
	
	final String alt = imageToken.getAlt();
	if (StringUtils.isNotEmpty(alt)) {
	    SimpleProperties.saveString(scope, "alt", alt);
	}
	
	// A width of 0 skips both width and height, so height is saved only alongside a nonzero width;
	// width 0 with height 50 saves neither.
	if (imageToken.getWidth() != 0) {
	    SimpleProperties.saveInt(scope, "width", imageToken.getWidth());
	    SimpleProperties.saveInt(scope, "height", imageToken.getHeight());
	}

	SimpleProperties.saveInt(scope, "border", imageToken.getBorder());

	return true;
    }

    @Override
    public boolean isEmpty(final Token token, final TokenContext tokenContext) {
	return false;
    }
}
