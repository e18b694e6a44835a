package com.bralatix.tom.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;

import tsi.sdk.data.EntryFormFactory;

/**
 * Factory for {@link ThreatEntryForm}.
 *
 */
public final class ThreatEntryFormFactory
    extends EntryFormFactory
{
    /**
     * Creates the factory with the given configuration.
     *
     * @param config
     */
    public ThreatEntryFormFactory(final Configuration config)
    {
        super(config);
    }
    
    
    @Override
    public final ThreatEntryForm createForm(Context context, FormDefinition layout)
    {
        // Each call returns a new form instance.
        return new ThreatEntryForm(context, layout);
    }
}
