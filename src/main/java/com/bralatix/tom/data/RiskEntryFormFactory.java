/*
 * Form factory that returns a new RiskEntryForm for each createForm call, built from the context
 * and layout; the configuration goes only to the superclass.
 */
package com.bralatix.tom.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

public final class RiskEntryFormFactory extends EntryFormFactory
{
    
    public RiskEntryFormFactory(final Configuration sourceConfig)
    {
        super(sourceConfig);
    }
    
    @Override
    public final RiskEntryForm createForm(final Context ctx, final FormDefinition layout)
    {
        return new RiskEntryForm(ctx, layout);
    }
    
}
