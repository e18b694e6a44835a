package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Represents <u>Entry.VersionId.Hidden</u>.
 */
public final class Entry_VersionId_Hidden extends BooleanTag {
	public Entry_VersionId_Hidden(Configuration configuration) {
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
		// The result defaults to false, so missing data makes the version test as not hidden,
		// which could reveal it.
		boolean result = false;

		try {
			// Hidden status depends on the scope context, so the same version can test differently
			// under different contexts.
			result = scope.getCurrentEntry().getVersionId().isHidden(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}

		return result;
	}
}
