/*
 * Writes submitted form values into each data source and gathers per-field errors in one map.
 * onForm hands the raw values to the pre-set hook; then, for each source, the form's
 * onBeforeSetValues sees the writable values store and the errors before the source's setValues
 * reads a read-only view. getErrors returns that same map afterwards.
 */
package com.bralatix.gwt.forms.server;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.HashMap;

import tsi.sdk.data.FormDefinition_;

/**
 * Parses form data from GWT into values for data sources.
 */
public final class SetFormDataFormOperation extends FormOperation {

    /**
     * errorsStore wraps this same map, so errors written by the form or the sources through
     * errorsStore show up in getErrors.
     */
    private final HashMap<String, String> errors = new HashMap<String, String>();
    private final GetPutProperty errorsStore = SimpleProperties.asGetPutProperty(errors);

    public SetFormDataFormOperation(Context context, HashMap<String, String> formProperties, HashMap<String, String> formValues) {
        super(context, formProperties, formValues);
    }

    public final HashMap<String, String> getErrors() {
        return errors;
    }

    @Override
    protected final void onForm(FormDefinition definition, Form fm) {
        onBeforeSetValues(context, definition, formValues);
    }

    @Override
    protected final void applyDataSource(Form fm, FormDefinition_ definition, DataSource source) {
        final GetPutProperty formValuesStore = getFormValuesStore();
        // Runs before setValues so that whatever the form writes into the values store is what the
        // source then reads.
        fm.onBeforeSetValues(source, formValuesStore, errorsStore);
        source.setValues(formValuesStore.toReadOnly(), errorsStore);
    }

}
