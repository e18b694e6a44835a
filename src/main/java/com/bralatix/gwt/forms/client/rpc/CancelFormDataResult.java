/*
 * Carries the outcome of a cancel or reset: the draft that was canceled and, when a reset was
 * requested, a fresh reset draft.
 */
package com.bralatix.gwt.forms.client.rpc;

import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.ViewContent;

public final class CancelFormDataResult implements ViewContent {
	
	public PersonalDraft canceled;
	public PersonalDraft resetDraft;
	
	public CancelFormDataResult() {
	}
	
	public CancelFormDataResult(final PersonalDraft canceled, final PersonalDraft resetDraft) {
		this.canceled = canceled;
		this.resetDraft = resetDraft;
	}
	
}
