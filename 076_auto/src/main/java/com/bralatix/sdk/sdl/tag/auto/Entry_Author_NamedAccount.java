/*
 * Tests whether the current entry's author is a named account, and reports any failure as false
 * after logging it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_Author_NamedAccount extends BooleanTag {

	public final boolean isTrue(final Scope pScope) {
		try {
			return 
				pScope
					.getCurrentEntry()
						.getAuthor()
							.isNamedAccount();
			}
		catch (NullPointerException e) {
			// A null scope, current entry or author ends up here, ahead of the broader catch.
			logMissingObjectWarning(pScope, e);
			}
		catch (RuntimeException e) {
			logWarning(pScope, e, "Unexpected SDL tag evaluation error");
			}
		return false;
		}
	}
