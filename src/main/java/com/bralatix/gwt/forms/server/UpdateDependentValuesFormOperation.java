package com.bralatix.gwt.forms.server;

import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.ArrayList;
import java.util.HashMap;

import tsi.sdk.data.FormDefinition_;

/**
 * As implemented, UpdateDependentValuesFormOperation runs through every form
 * field and builds up a table of the dependent values and the fields they need
 * to be stored in be building up an updates table.  To get a hand at the values
 * we only need to update, we must loop through once for each updated field
 * since only one updatedKey is allowed at a time.
 */
public final class UpdateDependentValuesFormOperation extends FormOperation {

    private final HashMap<String, String> updates = new HashMap<String, String>();
    /**
     * Filled by the data providers in onComplete, keyed as applyDataProviders decides.
     */
    private final HashMap<String, ArrayList<ViewContent>> data = new HashMap<String, ArrayList<ViewContent>>();
    private final String updatedKey;
    private UpdatedFormData updatedFormValues;

    public UpdateDependentValuesFormOperation(final Context context, final HashMap<String, String> formProperties,  HashMap<String, String> formValues, final String updatedKey) {
        super(context, formProperties, formValues);
        this.updatedKey = updatedKey;
    }
    
    @Override
    protected final void onForm(FormDefinition definition, Form fm) {
        onBeforeSetValues(context, definition, formValues);
    }

    @Override
    protected final void applyDataSource(Form fm, FormDefinition_ definition, DataSource source) {
        // Only sources that own the changed field and declare value dependencies are asked for
        // updates; the rest are skipped.
        if (source.getFieldNames().contains(updatedKey) && !source.getFieldValueDependencies().isEmpty()) {
            final GetPutProperty formValuesStore = getFormValuesStore();
            // The form hook requires an errors store, but errors raised during a dependency update
            // are dropped.
            GetPutProperty shouldntBeUsed = SimpleProperties.asGetPutProperty(new HashMap<String, String>());
            fm.onBeforeSetValues(source, formValuesStore, shouldntBeUsed);
            // Later sources overwrite earlier ones when they update the same field, since putAll
            // replaces existing keys.
            updates.putAll(source.getUpdatedDependentValues(getFormValuesStore().toReadOnly(), updatedKey));
        }
    }
    
    @Override
    public final void onComplete(final FormDefinition_ definition, final Form fm) {
        // Data providers see the updated values layered over the originals, so lists depending on
        // the changed field reflect the new values.
        applyDataProviders(definition, getFormValuesWithUpdates(), data);
        onAfterGetValues(context, definition, getFormValuesStore());
    }
    
    /**
     * Built once on first call from the live maps; call only after the operation has completed or
     * the result stays empty.
     */
    public final UpdatedFormData getUpdatedFormValues() {
        if (updatedFormValues == null) {
            updatedFormValues = new UpdatedFormData(updates, data);
        }
        return updatedFormValues;
    }

    /**
     *  Include the original form fields and the updated form fields as well
     *
     *  @return the form values including any updates
     */
    public final GetProperty getFormValuesWithUpdates() {
        // Updated values take precedence; any field not updated falls back to the current form
        // value store.
        return SimpleProperties.asGetProperty(updates).withDefaults(getFormValuesStore());
    }

}
