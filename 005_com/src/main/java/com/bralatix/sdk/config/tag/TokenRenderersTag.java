/*
 * Loops over every TokenRenderer in the current journal request's renderer set, making each the
 * current renderer for the child content. The renderer set's order is kept, since getSorted is not
 * used here.
 */
package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.TokenRenderer;

public class TokenRenderersTag extends ConfiguredElementsTag<TokenRenderer>
{
  private static final String VAR_TOKEN_RENDERER_NAME = "tokenrenderer.name";
  private static final String VAR_TOKEN_RENDERER_DISPLAYNAME = "tokenrenderer.displayname";

  /**
   * Besides registering the renderer with SDLTokenRenderer, this exposes its name and display name
   * as scope variables for templates.
   */
  public static final void setCurrentTokenRenderer(Scope scope, TokenRenderer tokenRenderer)
  {
    SDLTokenRenderer.setCurrentTokenRenderer(scope, tokenRenderer);
    scope.setVariable(VAR_TOKEN_RENDERER_NAME, tokenRenderer.getName());
    scope.setVariable(VAR_TOKEN_RENDERER_DISPLAYNAME, tokenRenderer.getDisplayName());
  }

  @Override
  protected Iterable<? extends TokenRenderer> getValues(Scope scope, Scope parentScope)
  {
    return scope.getCurrentJournalRequest().getRendererSet().getAll(TokenRenderer.class);
  }

  @Override
  protected final void modifyScopeForElement(Scope scope, TokenRenderer tokenRenderer)
  {
    setCurrentTokenRenderer(scope, tokenRenderer);
  }
}
