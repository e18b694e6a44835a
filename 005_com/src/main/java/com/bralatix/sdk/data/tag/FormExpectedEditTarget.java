/*
 * Looks up the entry that the current form definition expects to edit and makes it the scope's
 * current entry. The tag is false when there is no form, no valid target id, or when the journal
 * lookup fails.
 */
package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.log.Debug;

/**
 * Sets the current journal entry to the expected edit target.
 * 
 * <p>Returns true if an edit target is specified and can be successfully found.
 * 
 * @see FormDefinition#getExpectedEditTarget(Context)
 */
public final class FormExpectedEditTarget extends BooleanScopeTag {

	public FormExpectedEditTarget() {
		super();
	}

	@Override
	public final boolean isTrue(Scope scope) {
		FormDefinition formDef = scope.getCurrent(FormDefinition.class);
		if (formDef == null) {
			logMissingObjectWarning(scope, FormDefinition.class);
			return false;
		}
		
		final Context context = scope.getContext();
		final TractionId editTargetId = formDef.getExpectedEditTarget(context);
		// A null or invalid id means there is no edit target, so the journal is never queried.
		if (editTargetId == null || !editTargetId.isValid()) return false;
		
		try {
			// The lookup uses the scope's current journal request.
			final Entry entry = context.getJournal().getEntry(editTargetId, scope.getCurrentJournalRequest());
			scope.setCurrentEntry(entry);
			return true;
		} catch (AuthenticationException | JournalException e) {
			Debug.logWarning(Debug.sdl, e, "Failed to load form edit target " + editTargetId);
			return false;
		}
	}

}
