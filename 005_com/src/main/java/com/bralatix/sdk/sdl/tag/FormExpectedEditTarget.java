/*
 * Evaluates true only when the scope's current form definition names a valid expected edit target
 * whose journal entry loads, and then makes that entry the scope's current entry.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

public final class FormExpectedEditTarget extends BooleanScopeTag {
	public FormExpectedEditTarget(Configuration config) {
		super(config);
	}


	@Override
	public final boolean isTrue(Scope s) {

		FormDefinition form = s.getCurrent(FormDefinition.class);
		if(form == null) {
			logMissingObjectWarning(s, FormDefinition.class);
			return false;
		}
		Context c = s.getContext();
		//determine parent
		TractionId parentId = form.getExpectedEditTarget(c);
		// A null or invalid id gives false without reading the journal or changing the current
		// entry.
		if(parentId != null && parentId.isValid()) {
			try {
				s.setCurrentEntry(
						c.getJournal().getEntry(parentId, s.getCurrentJournalRequest()));
				return true;
			} catch (AuthenticationException | JournalException e) {
				// An authentication or journal failure leaves the current entry unchanged and the
				// condition reads as false.
				Debug.logWarning(Debug.sdl, e, "Failed to load form edit target " + parentId);
				return false;
			}
		} else {
			return false;
		}
	}

}
