/*
 * Prints the entry of the current reference's target id, turned into text by String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TargetId_Entry extends Tag {
	public
	Reference_TargetId_Entry() {
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			String result = String.valueOf(scope.getCurrentReference().getTargetId().getEntry());
			write_if_not_null(out, result);
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
