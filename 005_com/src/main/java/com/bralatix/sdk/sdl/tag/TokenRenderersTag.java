/*
 * Loops over every TokenRenderer in the current journal request's renderer set, making each one
 * the scope's current renderer for its pass of the body. For each pass it also publishes the
 * renderer's name and display name as scope variables that tags inside the loop can read.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.TokenRenderer;

import java.util.Iterator;

public class TokenRenderersTag extends ConfiguredElements<TokenRenderer> {
	public TokenRenderersTag(Configuration config)
	{
		super(config);
	}

	
	private static final String VAR_TOKEN_RENDERER_NAME = "tokenrenderer.name";
	private static final String VAR_TOKEN_RENDERER_DISPLAYNAME = "tokenrenderer.displayname";

	public static final void setCurrentTokenRenderer(Scope scope, TokenRenderer r)
	{
		SDLTokenRenderer.setCurrentTokenRenderer(scope,r);
		// r must not be null, because its name and display name are read right after it is made
		// current.
		scope.setVariable(VAR_TOKEN_RENDERER_NAME, r.getName());
		scope.setVariable(VAR_TOKEN_RENDERER_DISPLAYNAME, r.getDisplayName());
	}
	
	@Override
	protected Iterator<? extends TokenRenderer> getConfiguredElements(Scope scope) {
		return scope.getCurrentJournalRequest().getRendererSet().getAll(TokenRenderer.class).iterator();
	}

	@Override
	protected final void modifyScope(Scope scope, TokenRenderer r)
	{
		setCurrentTokenRenderer(scope, r);
	}
}
