package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * <p>
 * This file is auto-generated do not modify the file directly.
 * </p>
 */
public final class LicenseSummary_plugins_unlicensed_messagehtml extends Tag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public LicenseSummary_plugins_unlicensed_messagehtml(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out){
		// The summary is looked up inside the lambda, so nothing is fetched until the helper calls
		// it; a failure anywhere along the server, summary or message chain falls to the helper's
		// default handling.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getContext().getServer().getLicenseSummary(scope.getContext()).getUnlicensedPluginsMessageHtml());
	}
}
