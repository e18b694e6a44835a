/*
 * Single-select setting that lists the token renderers in the "html" renderer set that report
 * having patterns. Each one is listed by name, with its display name and description. The static
 * iterable helper rebuilds the filtered sequence from the context's SDK factory every time it is
 * iterated.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.settings.Select;

import java.util.Iterator;

public final class PatternReplacementTokenRendererSelect extends Select {
	/**
	 * Holds only the context, so each iterator() call asks the renderer set again and sees its
	 * current contents.
	 */
	private static final class TokenRenderersWithPatterns implements Iterable<TokenRenderer> {
		private final Context context;

		public TokenRenderersWithPatterns(final Context context) {
			this.context = context;
		}

		@Override
		public final Iterator<TokenRenderer> iterator() {
			return context.getSdkFactory().getTokenRendererSet("html").getAll(TokenRenderer.class).stream()
					.filter(TokenRenderer::hasPatterns).iterator();
		}
	}

	public static final Iterable<TokenRenderer> getHtmlTokenRenderersWithPatterns(final Context context) {
		return new TokenRenderersWithPatterns(context);
	}

	@Override
	public final SettingEditor getEditor(SettingContainer container) {
		final SingleSelectEditor ret = getSelectEditor(container);
		for (TokenRenderer renderer : getHtmlTokenRenderersWithPatterns(container.getContext())) {
			// Each renderer becomes an option whose stored value is its name.
			if (renderer.hasPatterns())
				ret.addOptionWithDescription(renderer.getName(), renderer.getDisplayName(), renderer.getDescription());
		}
		return ret;
	}
}
