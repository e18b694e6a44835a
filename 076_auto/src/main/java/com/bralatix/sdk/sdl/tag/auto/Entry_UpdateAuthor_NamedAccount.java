package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Represents <u>Entry.UpdateAuthor.NamedAccount</u>.
 */
public final class Entry_UpdateAuthor_NamedAccount extends BooleanTag {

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
		// The result stays false when the entry or its update author is missing, so "no author"
		// reads as not a named account.
		boolean result = false;

		try {
			result = scope.getCurrentEntry().getUpdateAuthor().isNamedAccount();
		} catch (NullPointerException e) {
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			// Any other runtime error is logged and also leaves the result false.
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}

		return result;
	}
}
