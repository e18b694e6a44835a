package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Represents <u>Entry.VersionId.Draft</u>.
 */
public final class Entry_VersionId_Draft extends BooleanTag {
	public Entry_VersionId_Draft(Configuration configuration) {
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
		// The result defaults to false, so a missing entry or version id tests as not a draft.
		boolean result = false;

		try {
			// Draft status is evaluated against the scope context, so it can differ between
			// contexts.
			result = scope.getCurrentEntry().getVersionId().isDraft(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning (scope, e);
		} catch (RuntimeException rex) {
			logWarning (scope, rex, "Unexpected SDL tag evaluation error");
		}

		return result;
	}
}
