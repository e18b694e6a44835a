package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Represents <u>Entry.UpdateAuthor.Valid</u>.
 */
public final class Entry_UpdateAuthor_Valid extends BooleanTag {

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
		// The result defaults to false. A missing entry or update author makes the author test as
		// not valid.
		boolean result = false;

		try {
			// A null in this chain throws NullPointerException, which is logged as a missing
			// object below.
			result = scope.getCurrentEntry().getUpdateAuthor().isValid();
		} catch (NullPointerException e) {
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}

		return result;
	}
}
