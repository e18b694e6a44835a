/*
 * Condition tag that answers whether the current entry is a comment; a missing entry is logged and
 * gives false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_Comment extends BooleanTag {

	public final boolean isTrue(final Scope pScope) {
		try {
			return 
				pScope
					.getCurrentEntry()
						.isComment();
			}
		catch (NullPointerException e) {
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			// Any other runtime exception from isComment gets the generic warning.
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		return false;
		}
	}
