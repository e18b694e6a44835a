/*
 * Condition that is true when the current entry has comments; a missing entry or any runtime error
 * gives false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_Comments extends BooleanTag {

	public final boolean isTrue(final Scope pScope) {
		try {
			return 
				pScope
					.getCurrentEntry()
						.hasComments();
			}
		catch (NullPointerException e) {
			// Having no comments and having no entry both end in false, but only the missing entry
			// is logged.
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		return false;
		}
	}
