/*
 * Supplies the request form, which fills the subject and the six reviewer slots from the target
 * article and default reviewers; createForm returns a new RingiRequestEntryForm for each
 * definition passed in.
 */
package com.bralatix.ringi.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

/**
 * Creates a RingiRequestEntryForm for each form definition.
 */
public final class RingiRequestEntryFormFactory extends EntryFormFactory {

    public RingiRequestEntryFormFactory(Configuration config) {
        super(config);
    }

    @Override
    public final RingiRequestEntryForm createForm(Context context, FormDefinition formDefinition) {
        return new RingiRequestEntryForm(context, formDefinition);
    }
}
