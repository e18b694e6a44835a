/*
 * Writes, as text, the entry of the Original reached from the current entry's label name and
 * traction id, and logs a warning and writes nothing when that chain cannot be followed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_LabelName_TractionId_Original_Entry extends Tag {
	public Entry_LabelName_TractionId_Original_Entry(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			// String.valueOf writes "null" when getEntry returns null; only a null earlier in the
			// chain writes nothing.
			write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getLabelName().getTractionId().getOriginal().getEntry()));
		} catch (NullPointerException e) {
			// NullPointerException must be caught before RuntimeException, its superclass, because
			// the reverse order does not compile.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
