package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * <p>Text tag writes the displayable string name of the "Thread Entry Type" that has
 * been associated with the current Entry.</p>
 */
public final class Entry_threadtypedisplayname extends com.bralatix.sdk.sdl.Tag {
	public Entry_threadtypedisplayname(Configuration config) {
		super(config);
	}
	/**
	 * The lookup runs inside the default error handling, so a missing current Entry is handled
	 * there and never raised to the caller.
	 */
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			scope.getCurrentEntry().getThreadEntryTypeDisplayName());
	}
}
