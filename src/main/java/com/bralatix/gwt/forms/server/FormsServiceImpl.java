/*
 * Serves the forms RPC calls by turning each request into a FormOperation subclass, running it and
 * returning what it collected. Most methods first reject null arguments, then build a Context
 * carrying the requested form name and, when present, the working draft's id as extra parameters.
 * The private run(FormOperation) logs a failed operation against its request with ProblemInfo_ and
 * rethrows the same exception. isFormModifiedSince asks the form factory directly without an
 * operation, and getUpdatedDependentData calls the operation's own run().
 */
package com.bralatix.gwt.forms.server;

import com.google.common.collect.ImmutableMap;
import com.bralatix.gwt.forms.client.FormOperationException;
import com.bralatix.gwt.forms.client.rpc.CancelFormDataResult;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.FormsService;
import com.bralatix.gwt.forms.client.rpc.LoadDraftResult;
import com.bralatix.gwt.forms.client.rpc.SaveDraftResult;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.util.StringUtil;

import core.traction.server.ProblemInfo_;

import java.util.Date;
import java.util.HashMap;

import tsi.config.ConfigurationManager;

public final class FormsServiceImpl extends TractionServiceServlet implements FormsService {

  private static final long serialVersionUID = 3307885408907969827L;

  public FormsServiceImpl(Configuration configuration) {
    super(configuration);
  }

  @Override
  public final FormData getFormData(HashMap<String, String> formProperties, HashMap<String, String> defaultFormValues) throws GwtTractionException {
    requireNonNull(formProperties, "form properties");
    Context context = getContext(formProperties, null);
    // No working draft is used here; the operation receives the client's default values and a
    // fresh empty map.
    final GetFormDataFormOperation operation = new GetFormDataFormOperation(context, formProperties, defaultFormValues, new HashMap<>());
    run(operation);
    return operation.getFormData();
  }

  @Override
  public final SetFormDataResult setFormData(HashMap<String, String> formProperties, HashMap<String, String> formValues, PersonalDraft workingDraft, boolean resetting)
      throws GwtTractionException {
    requireNonNull(formProperties, "form properties");
    requireNonNull(formValues, "form values");
    Context context = getContext(formProperties, workingDraft);
    final SetFormDataFormOperation operation = new SetFormDataFormOperation(context, formProperties, formValues, workingDraft, resetting);
    run(operation);
    return operation.getResult();
  }

  @Override
  public final CancelFormDataResult cancelFormData(HashMap<String, String> formProperties, HashMap<String, String> formValues, PersonalDraft workingDraft, boolean resetting)
      throws GwtTractionException {
    requireNonNull(formProperties, "form properties");
    requireNonNull(formValues, "form values");
    Context context = getContext(formProperties, workingDraft);
    final CancelFormDataFormOperation operation = CancelFormDataFormOperation.createInstance(context, formProperties, formValues, workingDraft, resetting);
    run(operation);
    return operation.getResult();
  }

  @Override
  public final CancelFormDataResult resetFormData(HashMap<String, String> formProperties) throws GwtTractionException {
    // Reset reuses the cancel path with no values, no working draft and resetting set to true.
    return cancelFormData(formProperties, new HashMap<>(), null, true);
  }

  @Override
  public final LoadDraftResult getDraftData(String draftId) throws GwtTractionException {
    StringUtil.checkNotBlankX(draftId, "draft ID");
    // The context carries only the draft id, since this call sends no form properties.
    Context context = getContextForDraft(draftId);
    final LoadDraftDataFormOperation operation = LoadDraftDataFormOperation.createInstance(context, draftId);
    run(operation);
    return operation.getResult();
  }

  @Override
  public final SaveDraftResult saveDraftData(HashMap<String, String> formProperties, HashMap<String, String> formValues, PersonalDraft workingDraft, boolean resetting)
      throws GwtTractionException {
    requireNonNull(formProperties, "form properties");
    requireNonNull(formValues, "form values");
    // Saving requires a working draft, whereas setFormData and cancelFormData accept null.
    requireNonNull(workingDraft, "draft data");
    Context context = getContext(formProperties, workingDraft);
    final SaveDraftDataFormOperation operation = new SaveDraftDataFormOperation(context, formProperties, formValues, workingDraft, resetting);
    run(operation);
    return operation.getResult();
  }

  @Override
  public final UpdatedFormData getUpdatedDependentData(HashMap<String, String> formProperties, HashMap<String, String> formValues, PersonalDraft workingDraft, String updatedKey)
      throws GwtTractionException {
    requireNonNull(formProperties, "form properties");
    requireNonNull(formValues, "form values");
    final UpdateDependentValuesFormOperation operation = new UpdateDependentValuesFormOperation(
        getContext(formProperties, workingDraft),
        formProperties, formValues, updatedKey);
    // Called on the operation directly, so a failure reaches the client without the ProblemInfo_
    // logging that run(FormOperation) adds.
    operation.run();
    return operation.getUpdatedFormValues();
  }

  @Override
  public final Boolean isFormModifiedSince(HashMap<String, String> formProperties, Date date) throws GwtTractionException {

    requireNonNull(formProperties, "form properties");
    requireNonNull(date, "date");

    // Only the form name is read from the properties, and the context is built with it but without
    // a draft.
    String formName = formProperties.get(FormOperation.FORM_PROPERTIES_PROP_NAME_FORM_FACTORY);
    StringUtil.checkNotBlankX(formName, "form name");

    Context context = getContextWithRequestedFormNameAndWorkingDraft(formName, null);

    // Simply ask the FormFactory if it's isModifiedSince method indicates a change.

    FormFactory formFactory = ConfigurationManager.getDataFactory().getFormFactory(formName);
    if (formFactory == null) {
      throw new GwtTractionException("Failed to resolve a FormFactory named '" + formName);
    }

    return formFactory.isModifiedSince(context, date);

  }

  private final Context getContext(HashMap<String, String> formProperties, PersonalDraft draft) throws GwtTractionException {
    // A missing form name yields null here, and the builder below then leaves that parameter out.
    return getContextWithRequestedFormNameAndWorkingDraft(formProperties.get(FormOperation.FORM_PROPERTIES_PROP_NAME_FORM_FACTORY), draft);
  }

  private final Context getContextWithRequestedFormNameAndWorkingDraft(String formName, PersonalDraft draft) throws GwtTractionException {
    // Entries are added only for values actually supplied, as ImmutableMap accepts no null keys or
    // values.
    ImmutableMap.Builder<String, String> extraParams = ImmutableMap.builder();
    if (formName != null) {
      extraParams.put(FormOperation.FORM_PROPERTIES_PROP_NAME_FORM_FACTORY, formName);
    }
    if (draft != null) {
      extraParams.put(FormOperation.FORM_PROPERTIES_PROP_NAME_DRAFT_ID, draft.id);
    }
    return getContext(null, extraParams.build());
  }

  private final Context getContextForDraft(String draftId) throws GwtTractionException {
    if (draftId == null) {
      // Without a draft id the plain request context is used.
      return getContext();
    }
    return getContext(null, ImmutableMap.of(FormOperation.FORM_PROPERTIES_PROP_NAME_DRAFT_ID, draftId));
  }

  private final void run(FormOperation operation) throws FormOperationException {
    try {
      operation.run();      
    } catch (FormOperationException e) {      
      // The failure is logged with the request it came from, then rethrown unchanged so the client
      // still receives it.
      ProblemInfo_.forError(operation.getContext().getRequest(), e).log();
      throw e;
    }
  }
}
