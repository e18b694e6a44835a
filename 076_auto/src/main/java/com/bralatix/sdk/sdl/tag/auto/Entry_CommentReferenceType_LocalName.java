/*
 * Writes the local name of the current entry's comment reference type, and logs rather than throws
 * when the chain breaks.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CommentReferenceType_LocalName extends Tag {

	public final void eval(final Scope pScope,
	                 final PrintWriter pOut)
			throws IOException {
		try {
			write_if_not_null(
				pOut,
				pScope
					.getCurrentEntry()
						.getCommentReferenceType()
							.getLocalName());
			}
		catch (NullPointerException e) {
			// Reached on a null entry or reference type, or on a NullPointerException raised
			// inside getLocalName itself.
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		}
	}
