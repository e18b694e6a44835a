package com.bralatix.gwt.forms.server;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.EntryDataSource;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.HashMap;

import tsi.sdk.data.FormDefinition_;

/**
 * Runs a form factory to get form data, applying defaults and picking up any matching personal
 * draft.
 */
public final class GetFormDataFormOperation extends AbstractGetFormDataFormOperation {

    private HashMap<String, String> defaultFormValues;

    /**
     * Creates an instance that will run the configured <i>form factory</i> with the given
     * default and current <i>form values</i>.
     */
    public GetFormDataFormOperation(final Context context, final HashMap<String, String> formProperties, final HashMap<String, String> defaultFormValues, final HashMap<String, String> formValues) {
        super(context, formProperties, formValues);
        this.defaultFormValues = defaultFormValues;
    }

    /**
     * Adds the definition's defaults and then the HTML layout's defaults to the default
     * form values passed to the data sources.
     */
    @Override
    protected final void applyDefaults(FormDefinition_ definition, ViewData html) {
        // The definition defaults go in first and the HTML defaults second, so the HTML wins for
        // the same name. Either call may replace the map, so its result must be kept.
        defaultFormValues = FormsServiceUtil.applyDefaultValues(definition,  defaultFormValues);
        defaultFormValues = FormsServiceUtil.applyDefaultValues(html, defaultFormValues);
    }

    @Override
    protected final GetPutProperty getValues(final DataSource source) {
        final GetPutProperty formValuesStore = getFormValuesStore();
        // Each source reads the shared defaults and writes into the shared store, so later sources
        // see earlier values.
        source.getValues(defaultFormValues, formValuesStore);

        // If an EntryDataSource has a Personal Draft for these values, use it
        if (source instanceof EntryDataSource) {
            final EntryDataSource entrySource = (EntryDataSource) source;
            final PersonalDraft draft = entrySource.getPersonalDraft(formValuesStore);
            if (draft != null) {
                // With several entry sources, the last draft found is the one kept.
                setPersonalDraft(RpcFactory.createPersonalDraft(context, draft));
            }
        }

        return formValuesStore;
    }
}
