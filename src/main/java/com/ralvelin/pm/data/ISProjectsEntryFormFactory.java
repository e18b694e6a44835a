/*
 * Supplies the platform with ISProjectsEntryForm instances; each createForm call builds a new form
 * from the given context and definition, and that form picks its target project.
 */
package com.ralvelin.pm.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

public final class ISProjectsEntryFormFactory extends FormFactory {

    public ISProjectsEntryFormFactory(Configuration configuration) {
        super(configuration);
    }

    @Override
    public Form createForm(Context context, FormDefinition definition) {
        return new ISProjectsEntryForm(context, definition);
    }

}
