/*
 * Writes the DOM id of the traction id's original for the current entry's label name, and logs a
 * warning when a step in the getter chain is null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_LabelName_TractionId_Original_DomId extends Tag {
	public Entry_LabelName_TractionId_Original_DomId(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			write_if_not_null(out, scope.getCurrentEntry().getLabelName().getTractionId().getOriginal().getDomId());
		} catch (NullPointerException e) {
			// The NullPointerException clause must come before the RuntimeException one; Java
			// rejects a catch clause for a subclass that an earlier, broader catch already covers.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
