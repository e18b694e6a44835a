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
public final class LicenseSummary_upcomingexpiration_messagehtml extends Tag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public LicenseSummary_upcomingexpiration_messagehtml(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out){
		// The expiration message is resolved in a lambda, so the server and summary lookups run
		// only when the helper invokes it, and any failure in that chain meets its default
		// handling.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getContext().getServer().getLicenseSummary(scope.getContext()).getUpcomingExpirationMessageHtml());
	}
}
