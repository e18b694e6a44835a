/*
 * Prints the current entry's comment count as text; if the entry is missing or the lookup throws,
 * it logs instead of printing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CommentCount extends Tag {

	public final void eval(final Scope pScope,
	                 final PrintWriter pOut)
			throws IOException {
		try {
			// String.valueOf never returns null, so this call always gets a string once the count
			// has been read.
			write_if_not_null(
				pOut,
				String.valueOf(
					pScope
						.getCurrentEntry()
							.getCommentCount()));
			}
		catch (NullPointerException e) {
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		}
	}
