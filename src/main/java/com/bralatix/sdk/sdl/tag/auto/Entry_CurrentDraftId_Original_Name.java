/*
 * Writes getName of the original object of the current entry's draft id straight through
 * write_if_not_null, with no String.valueOf conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Original_Name extends Tag {
	public Entry_CurrentDraftId_Original_Name(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final void eval(final Scope scope, final PrintWriter writer)
			throws IOException {
		try {
			write_if_not_null(
					writer,
					scope.getCurrentEntry().getCurrentDraftId()
							.getOriginal().getName());
		} catch (NullPointerException e) {
			// Missing entry, draft id or original object: the warning is logged and the output is
			// unchanged.
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}
}
