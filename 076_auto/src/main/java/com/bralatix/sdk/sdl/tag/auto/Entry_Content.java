/*
 * Uses isContent on the current entry as the condition; evaluation failures are logged and treated
 * as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_Content extends BooleanTag {

	public final boolean isTrue(final Scope pScope) {
		try {
			return 
				pScope
					.getCurrentEntry()
						.isContent();
			}
		catch (NullPointerException e) {
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			// Reached for runtime exceptions other than NullPointerException, which the earlier
			// catch takes.
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		return false;
		}
	}
