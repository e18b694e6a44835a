/*
 * Offers every token renderer in one renderer set, named by the "renderer_set" configuration
 * property, as the choices of a ConfiguredElementSelect.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;

import java.util.Collection;
import java.util.Collections;

/**
 * Select a token renderer from a configured renderer set.
 */
public final class TokenRendererSelect extends ConfiguredElementSelect<TokenRenderer> {
	public static final String PROP_NAME_RENDERER_SET = "renderer_set";

	// STRUCTORS

	public TokenRendererSelect(final Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final Collection<? extends TokenRenderer> getElements(final Context ctx) {
		// The set is looked up through the context's SDK factory on each call, using the name read
		// from the configuration.
		final TokenRendererSet set = ctx.getSdkFactory().getTokenRendererSet(SimpleProperties.loadString(getConfiguration(), PROP_NAME_RENDERER_SET));
		// When no set is found there are no choices, instead of a null collection.
		if (set == null) return Collections.emptyList();
		return set.getAll(TokenRenderer.class);
	}
}
