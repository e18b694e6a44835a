/*
 * Reports isEntryUnlocked on the current entry's current draft id for the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentDraftId_EntryUnlocked extends BooleanTag {
	public Entry_CurrentDraftId_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(final Scope pScope) {
		try {
			return 
				pScope
					.getCurrentEntry()
						.getCurrentDraftId()
							.isEntryUnlocked(pScope.getContext());
			}
		catch (NullPointerException e) {
			// Any null link in scope, current entry or draft id triggers this path; the tag then
			// returns false.
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		return false;
		}
	}
