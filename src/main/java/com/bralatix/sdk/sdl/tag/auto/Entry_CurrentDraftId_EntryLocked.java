/*
 * Boolean tag that asks the current entry's current draft id isEntryLocked, passing the scope's
 * context; a thrown runtime exception is logged and the tag reads false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentDraftId_EntryLocked extends BooleanTag {
	public Entry_CurrentDraftId_EntryLocked(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(final Scope pScope) {
		try {
			return 
				pScope
					.getCurrentEntry()
						.getCurrentDraftId()
							.isEntryLocked(pScope.getContext());
			}
		catch (NullPointerException e) {
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		// Fallback once either catch has logged.
		return false;
		}
	}
