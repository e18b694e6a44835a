package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.TokenRenderer;

/**
 * An img tag that shows a Token Renderer icon.
 * This picks up the icon from the current token renderer using the
 * Scope.getCurrentTokenRenderer() method.
 *
 */
public final class TokenRendererIconHtmlImage extends HTMLStaticImage
    {
    /*
     * @see com.bralatix.sdk.sdl.tag.html.HTMLStaticImage#getUrl(com.bralatix.sdk.sdl.Scope)
     */
    protected final String getUrl(Scope scope)
        {
        TokenRenderer tr = scope.getCurrentTokenRenderer();
        String url;
        // With no current token renderer a warning is logged and a null url is returned.
        if (tr == null)
            {
            logMissingObjectWarning(scope, TokenRenderer.class);
            url = null;
            }
        else
            {
            url = SimpleProperties.loadString(tr.getConfiguration(), "icon");
            }

        return url;
        }

    }
