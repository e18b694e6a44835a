/*
 * Serves the forms RPC service as a GWT servlet. Each call builds a Context keyed by the form name
 * from the "form" property, or by draft id, then runs the matching FormOperation subclass and
 * returns its result. It also manages personal drafts: it deletes the draft after a save with no
 * errors or on cancel, and it loads drafts and saves new ones.
 */
package com.bralatix.gwt.forms.server;

import com.google.common.collect.ImmutableMap;
import com.bralatix.gwt.forms.client.FormOperationException;
import com.bralatix.gwt.forms.client.rpc.DraftData;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.forms.client.rpc.FormsService;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.NoSuchPersonalDraftException;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.edit.PersonalDraftDataModificationException;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;
import java.util.HashMap;

import tsi.config.ConfigurationManager;

public class FormsServiceImpl extends TractionServiceServlet implements FormsService {

	private static final long serialVersionUID = 3307885408907969827L;

	@Override
	public FormData getFormData(HashMap<String, String> formProperties,
			HashMap<String, String> defaultFormValues) throws GwtTractionException {
		// A fresh empty map is passed as the last argument. run() must come before getFormData,
		// which reads what the run produced.
		GetFormDataFormOperation operation = new GetFormDataFormOperation(getContext(formProperties), formProperties,
				defaultFormValues, new HashMap<String, String>());
		operation.run();
		return operation.getFormData();
	}

	@Override
	public FormResult setFormData(HashMap<String, String> formProperties, HashMap<String, String> formValues,
			PersonalDraft draft) throws GwtTractionException {
		Context context = getContext(formProperties);
		SetFormDataFormOperation operation = new SetFormDataFormOperation(context, formProperties, formValues);
		operation.run();

		// An empty error map means the save succeeded; only then is the draft deleted. The errors
		// are returned to the client either way.
		HashMap<String, String> errors = operation.getErrors();

		// no errors means the form was saved, so the draft can be deleted
		if (errors.isEmpty()) {
			FormsServiceUtil.deleteDraftOnSuccessfulSetFormData(context, draft);
		}

		return new FormResult(formProperties, errors);
	}
	
	@Override
	public PersonalDraft cancelFormData(HashMap<String, String> formProperties,
			HashMap<String, String> formValues, PersonalDraft draft) throws GwtTractionException {
		Context context = getContext(formProperties);
		
		// if there's a draft for this form, delete it
		if (draft != null) {
			// The draft is deleted before the cancel operation runs, so it is gone even if cleanup
			// fails below.
			try {
				context.getPersonal().getPersonalDrafts().deleteDraft(draft.id);
			} catch (PersonalDraftDataModificationException | TractionRuntimeException e) {
				throw GwtTractionException.wrap(e);
			}
		}
		
		CancelFormDataFormOperation operation = new CancelFormDataFormOperation(context, formProperties, formValues);
		// The catch of GwtTractionException also covers FormOperationException from run().
		// Failures are only logged, and the same draft object the client sent is returned.
		try {
			operation.run();
		} catch (GwtTractionException e) {
			// cleanup failures are not fatal
			Debug.logWarning(Debug.forms, e.getCause(),
					"FormsServiceImpl.cancelFormData unable to clean up canceled form data");
		}

		return draft;
	}

	@Override
	public DraftData getDraftData(String draftId) throws GwtTractionException {
		
		Context context;
		// With no draft id a plain context is used, and the lookup below still runs with the null
		// id.
		if (draftId == null) {
			context = getContext();
		} else {
			context = getContext(null, ImmutableMap.of("draftId", draftId));
		}
		
		com.bralatix.sdk.edit.PersonalDraft draft;
		try {
			draft = context.getPersonal().getPersonalDrafts().getDraft(draftId, true);
		} catch (TractionRuntimeException e){
			throw GwtTractionException.wrap(e);
		}
		
		// A missing draft is reported with its id and a localized message rather than as null.
		if (draft == null) {
			throw new NoSuchPersonalDraftException(
					i18n.core("personaldraft_error_no_such_draft"),
					draftId);
		}
		
		LoadDraftDataFormOperation operation = new LoadDraftDataFormOperation(context, draft);
		operation.run();
		
		DraftData ret = operation.getDraftData();
		Debug.forms.println("Loaded personal draft ", ret.draft.id);
		return ret;
	}
	
	@Override
	public PersonalDraft saveDraftData(HashMap<String, String> formProperties,
			HashMap<String, String> formValues, final PersonalDraft draft)
			throws FormOperationException, GwtTractionException {
		Context context = getContext(formProperties);
		
		// Null inputs are rejected before the operation runs or a draft is written.
		requireNonNull(formProperties, "form properties");
		requireNonNull(formValues, "form values");
		requireNonNull(draft, "draft data");

		SaveDraftDataFormOperation operation = new SaveDraftDataFormOperation(context, formProperties, formValues);
		operation.run();
		
		com.bralatix.sdk.edit.PersonalDraft sdkDraft;
		try {
			// The operation builds a new SDK draft from the client's draft. The saved result is
			// turned back into an RPC draft for the reply.
			sdkDraft = context.getPersonal().getPersonalDrafts().saveDraft(operation.createNewPersonalDraft(draft));
		} catch (PersonalDraftDataModificationException | TractionRuntimeException e) {
			throw GwtTractionException.wrap(e);
		}
		
		Debug.forms.println("FormsServiceImpl.saveDraftData saved personal draft ",
				sdkDraft.getId(), " for ",
				context.getUser());
		
		return RpcFactory.createPersonalDraft(context, sdkDraft);
	}

	@Override
	public final UpdatedFormData getUpdatedDependentData(HashMap<String, String> formProperties,
			HashMap<String, String> formValues, String updatedKey) throws FormOperationException,
			GwtTractionException {
		
		UpdateDependentValuesFormOperation operation = 
				new UpdateDependentValuesFormOperation(getContext(formProperties),
						formProperties, formValues, updatedKey);
		operation.run();
		return operation.getUpdatedFormValues();
	}
	
	@Override
	public Boolean isFormModifiedSince(HashMap<String, String> formProperties, Date date)
			throws GwtTractionException {

		String formName = formProperties.get(FormOperation.FORM_PROPERTIES_PROP_NAME_FORM_FACTORY);
		Context context = getContext(formName);

		FormFactory formFactory = ConfigurationManager.getDataFactory().getFormFactory(formName);
		// Without a factory there is nothing to ask about changes, so the call fails.
		if (formFactory == null) {
			throw new GwtTractionException("Failed to resolve a FormFactory named '" + formName);
		}

		return formFactory.isModifiedSince(context, date);
	}
	
	private final Context getContext(HashMap<String, String> formProperties)
			throws GwtTractionException {
		return getContext(formProperties.get(FormOperation.FORM_PROPERTIES_PROP_NAME_FORM_FACTORY));
	}
	
	/**
	 * With a name, the context gets a one-entry map under the "form" key. Otherwise the null is
	 * cast to ViewState to pick the single-argument overload.
	 */
	private final Context getContext(String formName)
			throws GwtTractionException {
		if (formName != null) {
			return getContext(null,
					ImmutableMap.of(FormOperation.FORM_PROPERTIES_PROP_NAME_FORM_FACTORY, formName));
		} else {
			return getContext((ViewState) null);
		}
	}

}
