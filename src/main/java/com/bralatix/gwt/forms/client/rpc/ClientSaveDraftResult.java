/*
 * Client-side save result that keeps the saved and reset drafts of a SaveDraftResult and returns
 * the supplied values map from getSavedValues.
 */
package com.bralatix.gwt.forms.client.rpc;

import java.util.HashMap;

public final class ClientSaveDraftResult extends SaveDraftResult {

	private final HashMap<String, String> values;
	
	public ClientSaveDraftResult(final SaveDraftResult result, final HashMap<String, String> values) {
		super(result.saved, result.resetDraft);
		this.values = values;
	}

	@Override
	public HashMap<String, String> getSavedValues() {
		return values;
	}
	
}
