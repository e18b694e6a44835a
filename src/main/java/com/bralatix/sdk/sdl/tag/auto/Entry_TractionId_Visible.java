package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Represents <u>Entry.TractionId.Visible</u>.
 */
public final class Entry_TractionId_Visible extends BooleanTag {
	public Entry_TractionId_Visible(Configuration configuration) {
		super(configuration);
	}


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
		// The result defaults to false. A missing entry or TractionId, or any runtime error, makes
		// this test false.
		boolean result = false;

		try {
			// Visibility is checked against the scope context, so the answer can vary with that
			// context.
			result = scope.getCurrentEntry().getTractionId().isVisible(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}

		return result;
	}
}
