/*
 * Reports isHistoric on the current entry's current draft id for the scope's context, yielding
 * false whenever the chain throws a runtime exception.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentDraftId_Historic extends BooleanTag {
	public Entry_CurrentDraftId_Historic(Configuration configuration) {
		super(configuration);
	}


	public final boolean isTrue(final Scope pScope) {
		try {
			return 
				pScope
					.getCurrentEntry()
						.getCurrentDraftId()
							.isHistoric(pScope.getContext());
			}
		catch (NullPointerException e) {
			// Covers a null scope, entry or draft id.
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		return false;
		}
	}
