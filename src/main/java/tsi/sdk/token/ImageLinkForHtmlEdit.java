/*
 * Adds an "rs" value to the HTML image-link scope, holding the token's rapid selector text wrapped
 * in double brackets for edit rendering.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.util.TextFormat;

public class ImageLinkForHtmlEdit extends ImageLinkForHtml {

    public ImageLinkForHtmlEdit(final Configuration config) {
	super(config);
    }
    
    @Override
    public boolean modifyScope(final Token token, final TokenContext tokenContext, final Scope scope) {
	if (!super.modifyScope(token, tokenContext, scope)) {
	    return false;
	}
	
	final String rsExpr;
	// The rapid selector is formatted while the output format is TEXT_ONLY, and the Resource is
	// closed when the block exits, even if formatting throws.
	try (final Resource rsr = tokenContext.changeOutputTextFormat(TextFormat.TEXT_ONLY)) {
	    rsExpr = token.getRapidSelectorFormat(tokenContext);
	}
	
	// An expression X is stored as "[[ X ]]", with a space inside each bracket pair.
	SimpleProperties.saveString(scope, "rs", "[[ " + rsExpr + " ]]");
	
	return true;
    }

}
