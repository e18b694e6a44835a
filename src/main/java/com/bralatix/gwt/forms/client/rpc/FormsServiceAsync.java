/*
 * Callback form of the forms RPC service used by client code. Each method takes the same arguments
 * as its synchronous counterpart plus a trailing AsyncCallback typed to that method's return
 * value. The call returns at once. The result arrives through the callback's onSuccess, and a
 * failure such as GwtTractionException arrives through onFailure. Callers that depend on a result,
 * for example a saved draft, must continue from inside the callback.
 */
package com.bralatix.gwt.forms.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.PersonalDraft;

import java.util.Date;
import java.util.HashMap;

/**
 * Asynchronous methods mapped from the {@link com.bralatix.gwt.forms.client.rpc.FormsService} synchronous RPC interface. 
 * View the synchronous version for method details.
 * 
 */
public interface FormsServiceAsync {
	
	void getFormData(final HashMap<String, String> formProperties, final HashMap<String, String> formValues, final AsyncCallback<FormData> callback);
	
	/**
	 * With reset true, the result's resetDraft carries a new draft; otherwise the result's
	 * resetDraft field is expected to be null.
	 */
	void setFormData(final HashMap<String, String> formProperties, final HashMap<String, String> formValues, final PersonalDraft workingDraft, final boolean reset, final AsyncCallback<SetFormDataResult> callback);
	
	void cancelFormData(final HashMap<String, String> formProperties, final HashMap<String, String> formValues, final PersonalDraft workingDraft, boolean reset, final AsyncCallback<CancelFormDataResult> callback);
	
	void resetFormData(final HashMap<String, String> formProperties, final AsyncCallback<CancelFormDataResult> callback);
	
	void getDraftData(final String draftName, AsyncCallback<LoadDraftResult> callback);

	void saveDraftData(final HashMap<String, String> formProperties, final HashMap<String, String> formValues, final PersonalDraft workingDraft, final boolean reset, final AsyncCallback<SaveDraftResult> callback);
	
	/**
	 * changedFieldName should be one of the keys in FormData.valueDependencies, so that only the
	 * fields listed under it are refreshed.
	 */
	void getUpdatedDependentData(final HashMap<String, String> formProperties, final HashMap<String, String> formValues, final PersonalDraft workingDraft, final String changedFieldName, final AsyncCallback<UpdatedFormData> callback);	
	
	/**
	 * The Boolean is boxed because GWT callbacks need an object type; check it for null before
	 * unboxing.
	 */
	void isFormModifiedSince(final HashMap<String, String> formProperties, final Date changedSince, final AsyncCallback<Boolean> callback);	

}
