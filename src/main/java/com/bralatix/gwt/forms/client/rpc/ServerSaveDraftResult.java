/*
 * Save result built on the server that carries only the saved and reset drafts; its final
 * getSavedValues always returns null.
 */
package com.bralatix.gwt.forms.client.rpc;

import com.bralatix.gwt.traction.client.PersonalDraft;

import java.util.HashMap;

public final class ServerSaveDraftResult extends SaveDraftResult {

	public ServerSaveDraftResult() {
	}
	
	public ServerSaveDraftResult(final PersonalDraft saved, final PersonalDraft resetDraft) {
		super(saved, resetDraft);
	}

	@Override
	public final HashMap<String, String> getSavedValues() {
		return null;
	}
	
}
