/*
 * Writes, as String.valueOf text, the getEntry value of the latest object reached from the current
 * entry's current draft id via getLatest with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Latest_Entry extends Tag {
	public Entry_CurrentDraftId_Latest_Entry(Configuration configuration) {
		super(configuration);
	}


	public final void eval(final Scope pScope,
	                 final PrintWriter pOut)
			throws IOException {
		try {
			write_if_not_null(
				pOut,
				String.valueOf(
					pScope
						.getCurrentEntry()
							.getCurrentDraftId()
								.getLatest(pScope.getContext())
									.getEntry()));
			}
		catch (NullPointerException e) {
			// A null scope, entry, draft id or latest object lands here before anything is
			// written.
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		}
	}
