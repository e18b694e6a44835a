package com.bralatix.gwt.forms.server;

import com.bralatix.gwt.forms.client.rpc.DraftData;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.props.GetPutProperty;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.HashMap;

import tsi.sdk.data.FormDefinition_;

/**
 * Represents the act of using a form factory to convert the values of a saved personal draft into FormData. The
 * entire FormData object is returned for sending back to the client in order for the dialog to be opened in its saved
 * state.
 * 
 */
public final class LoadDraftDataFormOperation extends AbstractGetFormDataFormOperation {

    public static final HashMap<String, String> getFormProperties(PersonalDraft sdkDraft) {
        HashMap<String, String> formProperties = new HashMap<String, String>();
        sdkDraft.getFormProperties().copyTo(formProperties);
        // This can point the "form" property at a separate factory meant for loading drafts.
        FormsServiceUtil.modifyFormPropertiesForLoadedDraft(formProperties);
        return formProperties;
    }

    public static final HashMap<String, String> getSavedFormValues(PersonalDraft sdkDraft) {
        HashMap<String, String> savedValues = new HashMap<String, String>();
        sdkDraft.copyTo(savedValues);
        // include the draft's content under the name "content", if there is any
        CollectionsUtil.putIfNotNull("content", sdkDraft.getContent(), savedValues);
        return savedValues;
    }

    private final PersonalDraft sdkDraft;

    private DraftData draftData = null;

    /**
     * Note that, when loading a draft, we are serializing the entire FormData so there's no real benefit to bothering
     * with a separate set of default values. Everything gets applied at the level of the FormValuesStore.
     */
    protected LoadDraftDataFormOperation(Context context, PersonalDraft sdkDraft) {
        super(context, getFormProperties(sdkDraft), getSavedFormValues(sdkDraft));
        this.sdkDraft = sdkDraft;
    }
    
    public final DraftData getDraftData() {
        // Built once and cached, so later calls return the same DraftData even if the form data
        // changes.
        if (draftData == null) {
            draftData = new DraftData(formProperties, getFormData(), RpcFactory.createPersonalDraft(context, sdkDraft));
        }
        return draftData;
    }

    @Override
    protected final void applyDefaults(FormDefinition_ definition, ViewData html) {
        // no-op since the saved values are used as they are; the defaults do not come into play
    }

    @Override
    protected final GetPutProperty getValues(DataSource source) {
        GetPutProperty formValuesStore = getFormValuesStore();
        // let the data source adjust the values loaded from the draft
        source.modifyLoadedPersonalDraftValues(formValuesStore);
        return formValuesStore;
    }

}
