/*
 * Turns submitted field values into form data by filling in the parent operation's two hooks:
 * defaults are gathered into one map, and each data source reads that map while writing into the
 * shared form value store.
 */
package com.bralatix.gwt.forms.server;

import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.HashMap;

import tsi.sdk.data.FormDefinition_;

/**
 * Represents the act of using a form factory to convert field-value pairs into FormData.
 */
public final class GetFormDataFormOperation extends AbstractGetFormDataFormOperation {

    private HashMap<String, String> defaultFormValues;

    public GetFormDataFormOperation(Context context, HashMap<String, String> formProperties, HashMap<String, String> defaultFormValues,
            HashMap<String, String> formValues) {
        super(context, formProperties, formValues);
        this.defaultFormValues = defaultFormValues;
    }

    @Override
    protected final void applyDefaults(FormDefinition_ definition, ViewData html) {
        // Definition defaults go in first, so template defaults added next win on a shared key,
        // e.g. definition "origin"->"A" and template value "B" leave "B".
        defaultFormValues = FormsServiceUtil.applyDefaultValues(definition, defaultFormValues);
        defaultFormValues = FormsServiceUtil.applyDefaultValues(html, defaultFormValues);
    }

    @Override
    protected final GetPutProperty getValues(DataSource source) {
        GetPutProperty formValuesStore = getFormValuesStore();
        // The defaults map can still be null here if the caller passed null and neither step added
        // anything.
        source.getValues(defaultFormValues, formValuesStore);
        return formValuesStore;
    }
}
