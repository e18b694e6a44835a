package com.bralatix.gwt.forms.client.rpc;

import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.ViewContent;

import java.util.HashMap;

/**
 * Container class used to package the results from saving a remote form's data for transport.
 * 
 */
public abstract class SaveDraftResult implements ViewContent {
	
	/**
	 * Both drafts may be null when nothing was saved or no reset was requested.
	 */
	public PersonalDraft saved;
	public PersonalDraft resetDraft;
	
	public SaveDraftResult() {
	}
	
	public SaveDraftResult(final PersonalDraft saved, final PersonalDraft resetDraft) {
		this.saved = saved;
		this.resetDraft = resetDraft;
	}	

	/**
	 * Client results return the values sent; the server result returns null.
	 */
	abstract public HashMap<String, String> getSavedValues();

}
