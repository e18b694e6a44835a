package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * an SDL token renderer uses an SDL template, configured by the <code>sdl</code> property, to render a token value.
 */
public class SDLTokenRenderer extends AbstractSDLTokenRenderer {

    /**
     * configuration property name for the template spec render SDLTokenRenderer using.
     */
    public static final String RENDERER_PROP_NAME_SDL = "sdl";

    /**
     * SDL template or snippet name to use.
     */
    private final String sdlTemplate;

    /**
     * create an SDL token renderer instance using the <code>sdl</code> property.
     * 
     * @param config configuration for the current instance
     */
    public SDLTokenRenderer(Configuration config) {
        // The no-template constructor requires a non-blank sdl property; the two-argument form
        // accepts the template as given.
        this(config, getRequiredNonBlankProperty(config, RENDERER_PROP_NAME_SDL));
    }

    /**
     * create an SDL token renderer instance using the given <code>sdlTemplate</code>.
     * 
     * @param config configuration for the current instance
     * @param sdlTemplate template spec to use
     */
    public SDLTokenRenderer(Configuration config, String sdlTemplate) {
        super(config);
        // The template passed in is not checked here, so callers of this constructor are
        // responsible for its value.
        this.sdlTemplate = sdlTemplate;
    }

    @Override
    protected String getTemplate(Token token, TokenContext tokenContext, Scope scope) {
        return this.sdlTemplate;
    }
}
