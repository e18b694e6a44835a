package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Represents <u>Entry.Unlocked</u>.
 */
public final class Entry_Unlocked extends BooleanTag {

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
		// If there is no current entry, the NullPointerException is logged and the test evaluates
		// as false.
		boolean result = false;

		try {
			result = scope.getCurrentEntry().isUnlocked();
		} catch (NullPointerException e) {
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			// Any other runtime error is also logged and leaves the result false.
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}

		return result;
	}
}
