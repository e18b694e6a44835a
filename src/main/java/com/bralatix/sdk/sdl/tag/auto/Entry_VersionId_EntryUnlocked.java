package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Represents <u>Entry.VersionId.EntryUnlocked</u>.
 */
public final class Entry_VersionId_EntryUnlocked extends BooleanTag {
	public Entry_VersionId_EntryUnlocked(Configuration configuration) {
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
		// The result also defaults to false here. With missing data, both EntryLocked and
		// EntryUnlocked test false.
		boolean result = false;

		try {
			// Both tags ask the version id with the scope context. Each checks its own state
			// directly, and neither is the negation of the other.
			result = scope.getCurrentEntry().getVersionId().isEntryUnlocked(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}

		return result;
	}
}
