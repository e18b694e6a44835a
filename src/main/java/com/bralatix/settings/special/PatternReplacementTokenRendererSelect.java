/*
 * Builds a single-select of the "html" token renderers that have patterns, each option carrying a
 * name, a display name and a description. TokenRenderersWithPatterns holds a context and
 * re-queries the renderer set on every iterator() call. getEditor walks that iterable once to add
 * the options.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.settings.Select;

import java.util.Iterator;

/**
 * Select one of the HTML token renderers that have patterns.
 */
public final class PatternReplacementTokenRendererSelect extends Select {
	
	private static final class TokenRenderersWithPatterns implements Iterable<TokenRenderer> {
		
		private final Context context;
		
		public TokenRenderersWithPatterns(final Context ctx) {
			context = ctx;
		}
		
		@Override
		public final Iterator<TokenRenderer> iterator() {
			// Each call starts a fresh stream over the current "html" set, so the iterable can be
			// walked more than once and reflects the set as it is at that moment.
			return context.getSdkFactory().getTokenRendererSet("html")
					.getAll(TokenRenderer.class).stream()
					.filter(TokenRenderer::hasPatterns)
					.iterator();
		}
	}
	
	public static final Iterable<TokenRenderer> getHtmlTokenRenderersWithPatterns(final Context ctx) {
		return new TokenRenderersWithPatterns(ctx);
	}

	// STRUCTORS

	public PatternReplacementTokenRendererSelect(final Configuration configuration) {
		super(configuration);
	}

	// EXTENSION

	@Override
	public final SettingEditor getEditor(final SettingContainer container) {
		final SingleSelectEditor ret = getSelectEditor(container);
		for (final TokenRenderer elt : getHtmlTokenRenderersWithPatterns(container.getContext())) {
			// The iterator already filters on hasPatterns, so every renderer reaching this point
			// passes this check.
			if (elt.hasPatterns()) {
				ret.addOptionWithDescription(
						elt.getName(),
						elt.getDisplayName(),
						elt.getDescription());
			}
		}
		return ret;
	}
}
