/*
 * Reports whether the target user's current collection in the current journal request is empty,
 * resolving the collections through the scope's context on each call.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_TargetUser_collections_Current_Empty extends BooleanTag {
	public CJournalRequest_TargetUser_collections_Current_Empty(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(Scope scope) {
		try {
			return scope.getCurrentJournalRequest().getTargetUser().getIdCollections(scope.getContext()).getCurrent().isEmpty();
		}
		catch(NullPointerException e) {
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Reached only after a caught exception, so a broken chain or any runtime failure reads as
		// false.
		return false;
	}
}
