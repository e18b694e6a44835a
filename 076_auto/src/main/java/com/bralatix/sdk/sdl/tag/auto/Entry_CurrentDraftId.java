/*
 * Prints the current entry's current draft id, converted with String.valueOf; if the entry is
 * missing or a runtime error occurs, it logs instead.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentDraftId extends Tag {

	public final void eval(final Scope pScope,
	                 final PrintWriter pOut)
			throws IOException {
		try {
			// The draft id is an object, so String.valueOf uses its toString, and a null id prints
			// as the text null rather than skipping the write.
			write_if_not_null(
				pOut,
				String.valueOf(
					pScope
						.getCurrentEntry()
							.getCurrentDraftId()));
			}
		catch (NullPointerException e) {
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		}
	}
