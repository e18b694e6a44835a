package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Represents <u>Entry.Updates</u>.
 */
public final class Entry_Updates extends BooleanTag {

	/**
	 * @param scope the {@link Scope} in which this
	 * {@link BooleanTag#isTrue(Scope) test} operation
	 * takes place (never <b>null</b>)
	 * @return <b>true</b> if and only if the associated
	 * test stipulation or assertion should be evaluated
	 * as <b>true</b>
	 */
	@Override
	public final boolean isTrue (Scope scope) {
		// The result stays false when there is no current entry, so "no entry" reads the same as
		// "no updates".
		boolean result = false;

		try {
			result = scope.getCurrentEntry().hasUpdates();
		} catch (NullPointerException e) {
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			// Runtime errors from hasUpdates are logged and leave the result false.
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}

		return result;
	}
}
