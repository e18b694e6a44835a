/*
 * Creates IPEntryForm instances: each createForm call returns a new form over the given context
 * and form definition.
 */
package com.bralatix.cisystem.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

public final class IPEntryFormFactory extends EntryFormFactory {

    /**
     * Creates anew.
     *
     * @param config a non-null config
     */
    public IPEntryFormFactory(Configuration config) {
        super(config);
    }

    /**
     * Returning IPEntryForm rather than the base form type spares callers a cast.
     */
    @Override
    public IPEntryForm createForm(Context context, FormDefinition formDefinition) {
        return new IPEntryForm(context, formDefinition);
    }
    
}
