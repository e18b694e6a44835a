/*
 * Writes the DOM id of the current entry's current draft id by passing it straight to
 * write_if_not_null, with no String.valueOf conversion. A missing entry or draft id throws a
 * NullPointerException, which is logged as a missing-object warning, and any other runtime error
 * is logged as a general warning instead of being thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentDraftId_DomId extends Tag {
	public Entry_CurrentDraftId_DomId(Configuration configuration) {
		super(configuration);
	}


	public final void eval(final Scope pScope,
	                 final PrintWriter pOut)
			throws IOException {
		try {
			write_if_not_null(
				pOut,
				pScope
					.getCurrentEntry()
						.getCurrentDraftId()
							.getDomId());
			}
		catch (NullPointerException e) {
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		}
	}
