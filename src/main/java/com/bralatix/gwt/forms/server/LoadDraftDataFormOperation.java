package com.bralatix.gwt.forms.server;

import com.bralatix.gwt.forms.client.rpc.LoadDraftResult;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.NoSuchPersonalDraftException;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.HashMap;
import java.util.Objects;

import tsi.sdk.data.FormDefinition_;

/**
 * Like {@link GetFormDataFormOperation}, but fills the form with the values saved in a
 * {@link PersonalDraft} and applies no defaults.
 */
public final class LoadDraftDataFormOperation extends AbstractGetFormDataFormOperation {

    /**
     * @param context non-null
     * @param draftId A personal draft ID; non-null.
     *
     * @return an operation for loading the draft
     *
     * @throws GwtTractionException If looking up the draft fails.
     * @throws NoSuchPersonalDraftException If no draft with the <i>draftId</i> was found.
     */
    public static final LoadDraftDataFormOperation createInstance(final Context context, final String draftId)
        throws GwtTractionException
    {
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(draftId, "draft ID");

        final PersonalDraft sdkDraft;
        try {
            // A TractionRuntimeException is wrapped so it can be sent across RPC.
            sdkDraft = context.getPersonal().getPersonalDrafts().getDraft(draftId, true);

        } catch (final TractionRuntimeException e) {
            throw GwtTractionException.wrap(e);
        }

        // A missing draft is reported as NoSuchPersonalDraftException, not as a null result.
        if (sdkDraft == null) {
            throw new NoSuchPersonalDraftException(i18n.core("personaldraft_error_no_such_draft"), draftId);
        }

        final LoadDraftDataFormOperation operation = new LoadDraftDataFormOperation(context, getFormProperties(sdkDraft), getSavedFormValues(sdkDraft));
        // The loaded draft is set as the working draft so the result can report its id.
        operation.setPersonalDraft(RpcFactory.createPersonalDraft(context, sdkDraft));
        return operation;
    }

    public static final HashMap<String, String> getFormProperties(final PersonalDraft sdkDraft) {
        final HashMap<String, String> formProperties = new HashMap<>();
        sdkDraft.getFormProperties().copyTo(formProperties);
        // The form may be switched to a factory meant for loaded drafts.
        FormsServiceUtil.modifyFormPropertiesForLoadedDraft(formProperties);
        return formProperties;
    }

    public static final HashMap<String, String> getSavedFormValues(final PersonalDraft sdkDraft) {
        final HashMap<String, String> savedValues = new HashMap<>();
        sdkDraft.copyTo(savedValues);
        // Need to ensure the result includes the content.
        CollectionsUtil.putIfNotNull("content", sdkDraft.getContent(), savedValues);
        return savedValues;
    }

    private LoadDraftResult result = null;

    private LoadDraftDataFormOperation(Context context, HashMap<String, String> formProperties, final HashMap<String, String> formValues) {
        super(context, formProperties, formValues);
    }

    /**
     * Returns the operation's result, creating it the first time this is called.
     *
     * @return the result holding the form properties and form data.
     */
    public final LoadDraftResult getResult() {
        if (result == null) {
            // Built once and cached, so later calls return the same result even if the operation
            // state changes.
            result = new LoadDraftResult(formProperties, getFormData());
            // This assumes the form data has a working draft; createInstance always sets one.
            Debug.forms.println("Loaded personal draft ", result.formdata.workingDraft.id);
        }
        return result;
    }

    // Defaults are not applied to a loaded draft.
    @Override
    protected final void applyDefaults(FormDefinition_ definition, ViewData html) {
    }

    @Override
    protected final GetPutProperty getValues(final DataSource source) {
        final GetPutProperty formValuesStore = getFormValuesStore();
        // No source values are loaded. Each source may only adjust the saved draft values already
        // in the store.
        source.modifyLoadedPersonalDraftValues(formValuesStore);
        return formValuesStore;
    }
}
