/*
 * Creates single-field value forms from a context and form definition.
 */
package com.bralatix.search.shared.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

/**
 * FormFactory for single field value forms
 * 
 **/
public final class ExtSearchSingleFieldValueFormFactory
    extends FormFactory
{
    public ExtSearchSingleFieldValueFormFactory(final Configuration config)
    {
        super(config);
    }

    @Override
    public final ExtSearchSingleFieldValueForm createForm(final Context ctx, final FormDefinition definition)
    {
        // The configuration given to the constructor is not passed to the form.
        return new ExtSearchSingleFieldValueForm(ctx, definition);
    }
}
