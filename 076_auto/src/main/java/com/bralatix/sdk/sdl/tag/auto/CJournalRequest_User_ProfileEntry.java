package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_ProfileEntry extends Tag {
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		// A null profile entry is passed on as null, so write_if_not_null
		// writes nothing for it.
		try {
			this.write_if_not_null(out, scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext()));
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
