/*
 * Writes getDomId of the latest object reached from the current entry's current draft id through
 * getLatest with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Latest_DomId extends Tag {
	public Entry_CurrentDraftId_Latest_DomId(Configuration configuration) {
		super(configuration);
	}


	public final void eval(final Scope pScope,
	                 final PrintWriter pOut)
			throws IOException {
		try {
			// The dom id is handed over without String.valueOf, unlike the other output tags here.
			write_if_not_null(
				pOut,
				pScope
					.getCurrentEntry()
						.getCurrentDraftId()
							.getLatest(pScope.getContext())
								.getDomId());
			}
		catch (NullPointerException e) {
			// A null anywhere along the chain skips the write.
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		}
	}
