package com.bralatix.gwt.forms.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.PersonalDraft;

import java.util.Date;
import java.util.HashMap;

/**
 * RPC service interface for reading and updating form data on the server.
 * 
 */
public interface FormsService extends RemoteService {

	/**
	 * Provides form data, along with its underlying schema definition.
	 * 
	 * @param formProperties properties of the form configuration
	 * @param formValues Map of name-value pairs corresponding to the field names and values of the form
	 * @return FormData with loaded form data
	 * @throws GwtTractionException if the request fails
	 */
	FormData getFormData(HashMap<String, String> formProperties, HashMap<String, String> formValues) throws GwtTractionException;
	
	/**
	 * Pushes form data to the server.
	 * 
	 * @param formProperties properties of the form configuration
	 * @param formValues Map of name-value pairs corresponding to the field names and values of the form
	 * @param workingDraft the current working draft, or null
	 * @param reset whether the form state should be reset
	 * @return SetFormDataResult with the resulting properties and any errors
	 * @throws GwtTractionException if the request fails
	 */
	SetFormDataResult setFormData(HashMap<String, String> formProperties, HashMap<String, String> formValues, PersonalDraft workingDraft, boolean reset) throws GwtTractionException;
	
	/**
	 * Discards the state of the form.
	 * 
	 * @param formProperties properties of the form configuration
	 * @param formValues Map of name-value pairs corresponding to the field names and values of the form
	 * @param workingDraft the current working draft, or null
	 * @param reset whether a reset draft should be produced
	 * @return CancelFormDataResult with the canceled draft and the reset draft, if any
	 * @throws GwtTractionException if the request fails
	 */
	CancelFormDataResult cancelFormData(HashMap<String, String> formProperties, HashMap<String, String> formValues, PersonalDraft workingDraft, boolean reset) throws GwtTractionException;
	
	/**
	 * Resets the state of the form.
	 * 
	 * @param formProperties properties of the form configuration
	 * @return CancelFormDataResult describing the reset
	 * @throws GwtTractionException if the request fails
	 */
	CancelFormDataResult resetFormData(HashMap<String, String> formProperties) throws GwtTractionException;

	/**
	 * Retrieves form data from a previously stored draft.
	 *  
	 * @param draftName the name of a previously persisted draft
	 * @return the draft's properties and form data
	 * @throws GwtTractionException if the request fails
	 */
	LoadDraftResult getDraftData(String draftName) throws GwtTractionException;
	
	/**
	 * Saves form data as a draft on the server.
	 * 
	 * @param formProperties properties of the form configuration
	 * @param formValues Map of name-value pairs corresponding to the form values to be saved
	 * @param workingDraft the current working draft, or null
	 * @param reset whether a reset draft should be produced
	 * @return SaveDraftResult with the saved draft and the reset draft, if any
	 * @throws GwtTractionException if the request fails
	 */
	SaveDraftResult saveDraftData(HashMap<String, String> formProperties, HashMap<String, String> formValues, PersonalDraft workingDraft, boolean reset) throws GwtTractionException;

	/**
	 * Obtains updated data for the fields depending on a changed field.
	 * 
	 * @param formProperties properties of the form configuration
	 * @param formValues Map of name-value pairs corresponding to the field names and values of the form
	 * @param workingDraft the current working draft, or null
	 * @param changedFieldName name of the field that changed
	 * @return values from all dependent fields
	 * @throws GwtTractionException if the request fails
	 */
	UpdatedFormData getUpdatedDependentData(HashMap<String, String> formProperties, HashMap<String, String> formValues, PersonalDraft workingDraft, String changedFieldName) throws GwtTractionException;

	/**
	 * Determines if a form has been modified since the supplied date.
	 * 
	 * @param formProperties properties of the form configuration
	 * @param changedSince date and time to compare with the form's update date and time
	 * @return true if the form was modified after changedSince, false otherwise
	 * @throws GwtTractionException if the request fails
	 */
	Boolean isFormModifiedSince(HashMap<String, String> formProperties, Date changedSince) throws GwtTractionException;
	
}
