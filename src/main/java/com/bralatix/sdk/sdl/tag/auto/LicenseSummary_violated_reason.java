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
public final class LicenseSummary_violated_reason extends Tag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public LicenseSummary_violated_reason(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out){
		// The reason is resolved lazily inside the lambda. Failures in the server, summary or
		// reason getter are left to the helper's default handling instead of propagating from
		// eval.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getContext().getServer().getLicenseSummary(scope.getContext()).getViolationReason());
	}
}
