/*
 * Reports, as a condition, whether the Original behind the current entry's label name and traction
 * id is unlocked in the scope context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Original_EntryUnlocked extends BooleanTag {
	public Entry_LabelName_TractionId_Original_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue(Scope scope) {
		try {
			// This is not the negation of EntryLocked: a broken chain makes both tags false.
			return scope.getCurrentEntry().getLabelName().getTractionId().getOriginal()
			            .isEntryUnlocked(scope.getContext());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		
		// This is reached only after a caught exception, because otherwise the try block returns
		// the call's own result.
		return false;
	}

}
