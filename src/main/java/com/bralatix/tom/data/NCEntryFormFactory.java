/*
 * Form factory that returns a new NCEntryForm for each createForm call, built from the context and
 * layout definition; the configuration goes only to the superclass.
 */
package com.bralatix.tom.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

public final class NCEntryFormFactory extends FormFactory
{
    
    public NCEntryFormFactory(final Configuration sourceConfig)
    {
        super(sourceConfig);
    }
    
    @Override
    public final Form createForm(final Context ctx, final FormDefinition layoutDefinition)
    {
        return new NCEntryForm(ctx, layoutDefinition);
    }
    
}
