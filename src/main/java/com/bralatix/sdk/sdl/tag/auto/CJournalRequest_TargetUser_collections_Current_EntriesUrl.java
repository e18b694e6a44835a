/*
 * Writes the entries URL of the target user's current collection, built with the scope's current
 * URL generator; runtime failures along the chain are logged and do not escape eval.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_TargetUser_collections_Current_EntriesUrl extends Tag {
	public CJournalRequest_TargetUser_collections_Current_EntriesUrl(Configuration configuration) {
		super(configuration);
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException {
		try {
			this.write_if_not_null(out, scope.getCurrentJournalRequest().getTargetUser().getIdCollections(scope.getContext()).getCurrent().getEntriesUrl(scope.getCurrentUrlGenerator()));
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
