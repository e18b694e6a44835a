/*
 * Supplies IM forms: each createForm call returns a new IMForm built from the caller's context and
 * form definition.
 */
package com.bralatix.cisystem.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

public final class IMFormFactory extends EntryFormFactory {

    /**
     * Creates an anew.
     * 
     * @param config a non-null config
     */
    public IMFormFactory(Configuration config) {
        super(config);
    }

    /**
     * Narrowing the return type to IMForm lets callers use the form without a cast.
     */
    @Override
    public final IMForm createForm(Context context, FormDefinition formDefinition) {
        return new IMForm(context, formDefinition);
    }
}
