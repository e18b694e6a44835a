/*
 * Prints the Fqid of the current reference's target id as text, converted via String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TargetId_Fqid extends Tag {
	public
	Reference_TargetId_Fqid() {
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			String result = String.valueOf(scope.getCurrentReference().getTargetId().getFqid());
			write_if_not_null(out, result);
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			// Other runtime failures are logged with a generic message, while an IOException from
			// writing still propagates to the caller.
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
