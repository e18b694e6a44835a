/*
 * Builds the draft for a new entry: a plain entry, or a named page when the form carries
 * forward-link name state. tryToSetUpNewEntry creates the draft and applies the modifications,
 * wrapping any failure in a FailedNewEntryLoadAttempt instead of letting it propagate.
 * modifyScopeForFailure then reports whether the failure was a name collision.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;

/**
** The NewNormalEntry Tag creates a new entry, or a new named page when a
** forward link name is given.
** 
*/

public class NewNormalEntryTag extends NewEntryTag<NewEntry> {
	
	/**
	 * Set to true only when setup failed with a NamingCollisionException, and to false for any
	 * other failure.
	 */
	public static final String VAR_EDIT_FORWARD_LINK_NAME_UNAVAIALBLE = "edit.forwardlink.name.unavailable";
	
	@Override
	public final NewEntry getCurrent(Scope activeScope) {
		return activeScope.getCurrent(NewEntry.class);
	}

	@Override
	protected final NewEntryLoadAttempt tryToSetUpNewEntry(Scope activeScope,
			EditFormData formData) {
		final Context context = activeScope.getContext();
		try {
			NewEntry newEntry;
			
			// A null page name selects createNewEntry; otherwise a named page is created in the
			// same post project, which may throw NamingCollisionException.
			final PageName pageName = getForwardLinkPageName(activeScope, formData);
			if (pageName == null) {
				newEntry = context.getSdkFactory().createNewEntry(getPostProject(activeScope, formData), context);
			} else {
				newEntry = context.getSdkFactory().createNewNamedPage(getPostProject(activeScope, formData), pageName, context);
			}
			// modifyNewEntryCommon runs before modifyNewEntry, so the latter sees the common
			// fields already applied.
			modifyNewEntryCommon(activeScope, formData, newEntry);
			this.modifyNewEntry(activeScope, formData, newEntry);
			return new SuccessfulNewEntryLoadAttempt(newEntry);
		} catch (AuthenticationException e) {
			onDenied(activeScope, e);
			return new FailedNewEntryLoadAttempt(e);
		} catch (NamingCollisionException | RuntimeException e) {
			return new FailedNewEntryLoadAttempt(e);
		}
	}

	protected PageName getForwardLinkPageName(Scope activeScope, EditFormData formData) {
		if (formData.forwardLinkNameState == null) {
			return null;
		}
		
		return formData.forwardLinkNameState.getPageNameForCurrentName(activeScope.getContext().createCleanJournalRequest());
	}

	@Override
	protected void modifyScopeForFailure(Scope activeScope,
			EditFormData formData, Exception ex) {
		activeScope.putBooleanProperty(VAR_EDIT_FORWARD_LINK_NAME_UNAVAIALBLE, ex instanceof NamingCollisionException);
	}

	@Override
	protected final String getDisplayTargetText(NewEntry newComment) {
		return "";
	}

	@Override
	protected GetProperty getCustomRequestProperties(Scope activeScope) {
		return null;
	}

	@Override
	protected final void setCurrent(Scope scope, NewEntry newEntry) {
		scope.setCurrent(NewEntry.class, newEntry);
	}
}
