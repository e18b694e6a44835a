/*
 * Client-side asynchronous counterpart of FormsService: each method takes the same arguments
 * followed by an AsyncCallback typed with the synchronous return value, returns at once, and
 * delivers the result or a thrown exception to that callback.
 */
package com.bralatix.gwt.forms.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.PersonalDraft;

import java.util.Date;
import java.util.HashMap;

public interface FormsServiceAsync {

	void getFormData(HashMap<String, String> properties, HashMap<String, String> values, AsyncCallback<FormData> callback);

	void setFormData(HashMap<String, String> properties, HashMap<String, String> values, PersonalDraft draft, AsyncCallback<FormResult> callback);

	void cancelFormData(HashMap<String, String> properties, HashMap<String, String> values, PersonalDraft draft, AsyncCallback<PersonalDraft> callback);
	
	void getDraftData(String draftId, AsyncCallback<DraftData> callback);

	void saveDraftData(HashMap<String, String> properties, HashMap<String, String> values, PersonalDraft draft, AsyncCallback<PersonalDraft> callback);
	
	/**
	 * fieldName is passed as the updatedField argument of the synchronous method.
	 */
	void getUpdatedDependentData(HashMap<String, String> properties, HashMap<String, String> values, String fieldName, AsyncCallback<UpdatedFormData> callback);
	
	void isFormModifiedSince(HashMap<String, String> properties, Date modifiedSince, AsyncCallback<Boolean> callback);

}
