/*
 * Supplies the cancellation form: each createForm call returns a new
 * RingiRequestCancellationEntryForm, which records the cancellation target in the defaults when no
 * edit target exists.
 */
package com.bralatix.ringi.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

/**
 * Creates a RingiRequestCancellationEntryForm for each form definition.
 */
public final class RingiRequestCancellationEntryFormFactory extends EntryFormFactory {

    public RingiRequestCancellationEntryFormFactory(Configuration config) {
        super(config);
    }

    @Override
    public final RingiRequestCancellationEntryForm createForm(Context context, FormDefinition formDefinition) {
        // A new form per call, so forms built for different definitions share no form object.
        return new RingiRequestCancellationEntryForm(context, formDefinition);
    }
}
