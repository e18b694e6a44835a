package com.bralatix.gwt.forms.server;

import com.bralatix.gwt.forms.client.FormOperationException;
import com.bralatix.gwt.forms.client.rpc.CancelFormDataResult;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.edit.PersonalDraftDataModificationException;
import com.bralatix.sdk.util.log.Debug;

import java.util.HashMap;

import tsi.sdk.data.FormDefinition_;

/**
 * Cancels a form: deletes the working draft up front, runs cleanup on data sources, and tolerates
 * data-source creation errors.
 */
public final class CancelFormDataFormOperation extends FormOperation {
	
	final private PersonalDraft workingDraft;
	final private boolean resetting;
		
	private CancelFormDataResult result;

	/**
	 * The factory method must be used in order to obtain an instance. Deletes the working draft, if any.
	 * 
	 * @param context SDK root object
	 * @param formProperties properties of the form configuration
	 * @param formValues current values read from the UI form
	 * @param workingDraft the current working draft, or null
	 * @param resetting true if the result should carry a reset draft, false otherwise
	 * @throws GwtTractionException if the working draft could not be deleted
	 */
	public static final CancelFormDataFormOperation createInstance(
			final Context context, 
			final HashMap<String, String> formProperties, 
			final HashMap<String, String> formValues, 
			final PersonalDraft workingDraft, 
			final boolean resetting) 
			throws GwtTractionException {
		// The draft is deleted before the operation exists, so a failed delete stops the cancel
		// and no instance is returned.
		if (workingDraft != null) {
			try {
				context.getPersonal().getPersonalDrafts().deleteDraft(workingDraft.id);
			} catch (final PersonalDraftDataModificationException | TractionRuntimeException e) {
				throw GwtTractionException.wrap(e);
			}
		}
		// The deleted draft is still passed on so the result can report what was canceled.
		return new CancelFormDataFormOperation(context, formProperties, formValues, workingDraft, resetting);
	}

	/**
	 * Private constructor; use the factory method instead.
	 * 
	 * @param context SDK root object
	 * @param formProperties properties of the form configuration
	 * @param formValues current values read from the UI form
	 * @param workingDraft the current working draft, or null
	 * @param resetting true if the result should carry a reset draft, false otherwise
	 */
	private CancelFormDataFormOperation(
			final Context context, 
			final HashMap<String, String> formProperties, 
			final HashMap<String, String> formValues,
			final PersonalDraft workingDraft,
			final boolean resetting) {
		super(context, formProperties, formValues);
		this.workingDraft = workingDraft;
		this.resetting = resetting;
	}
	
	
	/*
	 * @see com.bralatix.gwt.forms.server.FormOperation#onNoFormSpecified()
	 */
	@Override
	protected final void onNoFormSpecified() {
		Debug.logWarning("No form name specified (no form property in the form configuration file?).");
	}
	
	
	/*
	 * @see com.bralatix.gwt.forms.server.FormOperation#onNoSuchForm(java.lang.String)
	 */
	@Override
	protected final void onNoSuchForm(final String form) {
		Debug.logWarning("Could not find a form named '" + form + "'.");
	}

	
	/*
	 * @see com.bralatix.gwt.forms.server.FormOperation#applyDataSource(com.bralatix.sdk.data.Form, tsi.sdk.data.FormDefinition_, com.bralatix.sdk.data.DataSource)
	 */
	@Override
	protected final void applyDataSource(Form fm, FormDefinition_ definition, DataSource source) {
		source.cleanupCanceled(getFormValuesStore().toReadOnly());
	}

	
	/*
	 * @see com.bralatix.gwt.forms.server.FormOperation#onDataSourceCreationAuthenticationException(com.bralatix.sdk.data.DataSourceFactory, com.bralatix.sdk.AuthenticationException)
	 */
	@Override
	protected final void onDataSourceCreationAuthenticationException(DataSourceFactory sourceFactory, AuthenticationException e) {
		// Cancel goes on without this source; the same holds for the two handlers below.
		Debug.logWarning("Ignoring this error for this cancel operation.");
	}

	
	/*
	 * @see com.bralatix.gwt.forms.server.FormOperation#onDataSourceCreationConfigurationException(com.bralatix.sdk.data.DataSourceFactory, com.bralatix.sdk.ConfigurationException)
	 */
	@Override
	protected final void onDataSourceCreationConfigurationException(DataSourceFactory sourceFactory, ConfigurationException e) {
		Debug.logWarning("Ignoring this error for this cancel operation.");
	}

	
	/*
	 * @see com.bralatix.gwt.forms.server.FormOperation#onDataSourceCreationOtherException(com.bralatix.sdk.data.DataSourceFactory, java.lang.RuntimeException)
	 */
	@Override
	protected final void onDataSourceCreationOtherException(DataSourceFactory sourceFactory, RuntimeException e) throws FormOperationException {
		// Declared to throw FormOperationException but only logs, so the cancel still completes.
		Debug.logWarning("Ignoring this error for this cancel operation.");
	}
	
	
	/**
	 * Built once and cached; the reset draft is created only on the first call and only when
	 * resetting is true.
	 */
	public final CancelFormDataResult getResult() {
		if (result == null) {
			result = new CancelFormDataResult(workingDraft, resetting ? createResetDraft() : null);
		}
		return result;
	}

}
