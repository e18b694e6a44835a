/*
 * Writes to the output the preferred email of the current entry's author, looked up with the
 * scope's context; failures are logged instead of being thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_Author_PreferredEmail extends Tag {

	public final void eval(final Scope pScope,
	                 final PrintWriter pOut)
			throws IOException {
		// Only runtime exceptions are caught, so an IOException from writing passes to the caller
		// through the throws clause.
		try {
			write_if_not_null(
				pOut,
				pScope
					.getCurrentEntry()
						.getAuthor()
							.getPreferredEmail(pScope.getContext()));
			}
		catch (NullPointerException e) {
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		}
	}
