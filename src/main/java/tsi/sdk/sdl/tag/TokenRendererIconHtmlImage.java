/*
 * Image tag whose URL is built from the "icon" setting of the token renderer current in the scope,
 * turned into a version-dependent server-relative image URL. With no renderer, or a blank setting,
 * the URL is null.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.HTMLImage;
import com.bralatix.sdk.token.TokenRenderer;

import core.traction.sdk.view.IncludeManager_;

import org.apache.commons.lang3.StringUtils;

/**
 * Displays the icon of a {@linkplain TokenRenderer token renderer} according to
 * its configuration.
 */
public final class TokenRendererIconHtmlImage extends HTMLImage {

	public TokenRendererIconHtmlImage(Configuration config) {
		super(config);
	}

	@Override protected final String getURL(Scope scope) {
		TokenRenderer renderer = scope.getCurrentTokenRenderer();
		if( renderer==null ) {
			return null;
		}
		else {
			String iconUrlPath = SimpleProperties.loadString(renderer.getConfiguration(), "icon", null);
			// isBlank treats a missing, empty or whitespace-only setting the same way.
			if( StringUtils.isBlank(iconUrlPath) ) {
				return null;
			}
			else {
				return IncludeManager_.getVersionDependentStaticResourceServerRelativeUrl(IncludeManager_.ResourceType.IMAGE, iconUrlPath);
			}
		}
	}
}
