/*
 * Iterates over all token renderers in the current journal request's renderer set, making each
 * current for SDL token rendering and exposing its name and display name as scope variables.
 * getValues does not call getSorted, so the sort attribute has no effect here.
 */
package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.TokenRenderer;

public class TokenRenderersTag extends ConfiguredElementsTag<TokenRenderer> {
    
    private final static String VAR_TOKEN_RENDERER_NAME        = "tokenrenderer.name";
    private final static String VAR_TOKEN_RENDERER_DISPLAYNAME = "tokenrenderer.displayname";

    /**
     * Each call overwrites both variables, so inside the loop they reflect the renderer of the
     * current pass.
     */
    public static final void setCurrentTokenRenderer (Scope scope, final TokenRenderer configuredElement) {
        SDLTokenRenderer.setCurrentTokenRenderer(scope, configuredElement);
        scope.setVariable(VAR_TOKEN_RENDERER_NAME,        configuredElement.getName());
        scope.setVariable(VAR_TOKEN_RENDERER_DISPLAYNAME, configuredElement.getDisplayName());
    }
    
    public TokenRenderersTag(Configuration config) {
        super(config);
    }

    @Override
    protected Iterable<? extends TokenRenderer> getValues(Scope scope, Scope underlyingScope) {
        return scope.getCurrentJournalRequest().getRendererSet().getAll(TokenRenderer.class);
    }
    
    @Override
    protected final void modifyScopeForElement(Scope scope, TokenRenderer current) {
        setCurrentTokenRenderer(scope, current);
    }
}
