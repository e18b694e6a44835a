package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Represents <u>Entry.Valid</u>.
 */
public final class Entry_Valid extends BooleanTag {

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
		// The result defaults to false. A missing entry or a thrown error makes the entry test as
		// not valid.
		boolean result = false;

		try {
			result = scope.getCurrentEntry().isValid();
		} catch (NullPointerException e) {
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			// Errors are logged rather than rethrown, so the test quietly evaluates false.
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}

		return result;
	}
}
