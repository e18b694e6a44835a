/*
 * Synchronous GWT RPC interface for the forms server, implemented on the server and called from
 * the client through FormsServiceAsync, whose methods must mirror these with an added callback.
 * Most calls take the form's properties and the current field values. Together they load and
 * submit forms, cancel, load and save drafts, fetch data for fields that depend on a changed one,
 * and check for changes since a given time.
 */
package com.bralatix.gwt.forms.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.bralatix.gwt.forms.client.FormOperationException;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.PersonalDraft;

import java.util.Date;
import java.util.HashMap;

public interface FormsService extends RemoteService {
	
	FormData getFormData(final HashMap<String, String> properties, final HashMap<String, String> values) throws FormOperationException, GwtTractionException;
	FormResult setFormData(final HashMap<String, String> properties, final HashMap<String, String> values, final PersonalDraft draft) throws FormOperationException, GwtTractionException;
	PersonalDraft cancelFormData(final HashMap<String, String> properties, final HashMap<String, String> values, final PersonalDraft draft) throws GwtTractionException;
	
	DraftData getDraftData(final String draftId) throws FormOperationException, GwtTractionException;
	PersonalDraft saveDraftData(final HashMap<String, String> properties, final HashMap<String, String> values, final PersonalDraft draft) throws FormOperationException, GwtTractionException;
	
	UpdatedFormData getUpdatedDependentData(final HashMap<String, String> properties, final HashMap<String, String> values, final String updatedField) throws FormOperationException, GwtTractionException;
	
	Boolean isFormModifiedSince(final HashMap<String, String> properties, final Date time) throws GwtTractionException;
}
