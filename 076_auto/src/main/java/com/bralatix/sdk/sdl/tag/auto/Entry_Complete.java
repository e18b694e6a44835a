/*
 * Reports whether the current entry is complete, and returns false after logging if the entry is
 * missing or the check throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_Complete extends BooleanTag {

	public final boolean isTrue(final Scope pScope) {
		try {
			return
				pScope
					.getCurrentEntry()
						.isComplete();
			}
		catch (NullPointerException e) {
			// Reached when getCurrentEntry returns null, among other null dereferences.
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		return false;
		}
	}
