/*
 * Writes, as String.valueOf text, what getLatest returns for the current entry's current draft id
 * given the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Latest extends Tag {
	public Entry_CurrentDraftId_Latest(Configuration configuration) {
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
								.getLatest(pScope.getContext())));
			}
		catch (NullPointerException e) {
			// The throw happens while building the argument, so write_if_not_null is never
			// reached.
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		}
	}
