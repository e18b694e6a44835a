/*
 * Supplies the framework with a SupportRequestEntryForm for each requested form, passing the
 * context and layout through unchanged, while the configuration goes only to the base factory.
 */
package com.bralatix.supportrequest.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

public final class SupportRequestEntryFormFactory extends EntryFormFactory {

    public SupportRequestEntryFormFactory(Configuration config) {
        super(config);
    }

    @Override
    public SupportRequestEntryForm createForm(Context context, FormDefinition layout) {
        return new SupportRequestEntryForm(context, layout);
    }
}
