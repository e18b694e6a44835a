package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Represents <u>Entry.VersionId.EntryLocked</u>.
 */
public final class Entry_VersionId_EntryLocked extends BooleanTag {
	public Entry_VersionId_EntryLocked(Configuration configuration) {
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
		// The result stays false on any failure. Missing data therefore reads as "not locked",
		// which is not the same as EntryUnlocked being true.
		boolean result = false;

		try {
			// The lock state is checked against the scope context.
			result = scope.getCurrentEntry().getVersionId().isEntryLocked(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}

		return result;
	}
}
