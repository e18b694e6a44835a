/*
 * Reports whether the current entry's author is valid, and falls back to false after logging any
 * runtime failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_Author_Valid extends BooleanTag {

	public final boolean isTrue(final Scope pScope) {
		try {
			return 
				pScope
					.getCurrentEntry()
						.getAuthor()
							.isValid();
			}
		catch (NullPointerException e) {
			// Java requires this narrower NullPointerException catch to come before the
			// RuntimeException one.
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		return false;
		}
	}
