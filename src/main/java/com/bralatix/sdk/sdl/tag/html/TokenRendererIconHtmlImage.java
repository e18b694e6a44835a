/*
 * Supplies the image URL for a static image tag from the "icon" property of the current token
 * renderer's configuration, logging a missing-object warning and returning null when no renderer
 * is in scope.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.TokenRenderer;

public final class TokenRendererIconHtmlImage extends HTMLStaticImage
{
    public TokenRendererIconHtmlImage(final Configuration config) {
        super(config);
    }

    @Override
    protected final String getUrl(final Scope scope) {
        final TokenRenderer renderer = scope.getCurrentTokenRenderer();
        if (renderer == null) {
            logMissingObjectWarning(scope, TokenRenderer.class);
            return null;
        }
        else {
            return SimpleProperties.loadString(renderer.getConfiguration(), "icon");
        }
    }
}
