/*
 * Tag that writes nothing to the output and only asks SignatureRequirementUtil to log a signature
 * for the entry in the current scope.
 */
package com.bralatix.sigreq.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sigreq.SignatureRequirementUtil;

import java.io.IOException;
import java.io.PrintWriter;

public final class LogSignature extends Tag {

	public LogSignature(Configuration config) {
		super(config);
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException {
		// An exception from logging is caught and reported through Debug, so it does not propagate
		// out of eval; the message names the scoped entry, which may be null.
		try {
			SignatureRequirementUtil.logSignature(scope.getCurrentEntry());
		} catch (Exception e) {
			Debug.logError(e, "Failed to log this signature result: (" + scope.getCurrentEntry() + " in scope)");
		}
	}

}
