package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;

/**
 * The null token renderer produces no content.
 *
 * <p>
 * {@link #createInstanceForName(String)} creates an instance with an otherwise empty configuration under the given name.
 *
 *
 */
public class NullRenderer extends TokenRenderer {

	/**
	 * Produces a renderer that outputs nothing, under the given name, with an otherwise empty
	 * configuration.
	 */
	public static final NullRenderer createInstanceForName(String tokenRendererName) {
		NullRenderer ret = new NullRenderer();
		ret.setConfiguration(SimpleProperties.emptyConfiguration().withNewName(tokenRendererName));
		return ret;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public void render(Token token, TokenContext tokenContext, PrintWriter out) {
		// Renders nothing
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public boolean isEmpty(Token token, TokenContext context) {
		// Always empty, so callers can skip surrounding markup.
		return true;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		return false;
	}

}
