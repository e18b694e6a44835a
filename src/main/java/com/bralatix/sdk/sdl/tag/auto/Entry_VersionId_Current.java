package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Represents <u>Entry.VersionId.Current</u>.
 */
public final class Entry_VersionId_Current extends BooleanTag {
	public Entry_VersionId_Current(Configuration configuration) {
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
		// The result stays false if the entry or version id is missing, so "unknown" reads as not
		// current.
		boolean result = false;

		try {
			// The current-version check takes the scope context, so its answer can depend on that
			// context.
			result = scope.getCurrentEntry().getVersionId().isCurrent(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}

		return result;
	}
}
