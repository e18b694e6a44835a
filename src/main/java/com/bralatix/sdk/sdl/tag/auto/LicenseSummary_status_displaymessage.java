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
public final class LicenseSummary_status_displaymessage extends Tag {

	/**
	 * <p>
	 * Creates a new instance.
	 * </p>
	 * @param configuration the {@link Configuration} of this environment
	 */
	public LicenseSummary_status_displaymessage(Configuration configuration) {
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out){
		// The display message is fetched lazily inside the lambda. Any exception from the server,
		// the summary or the message getter goes to the helper's default handling, not to the
		// caller.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getContext().getServer().getLicenseSummary(scope.getContext()).getStatusDisplayMessageHtml());
	}
}
