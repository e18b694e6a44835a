package com.bralatix.sdk.edit;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;

/**
 * Entry EntryFilter.
 *
 */
public abstract class EntryFilter
   extends ConfiguredElement {

    /**
     * Create instance.
     */
    public EntryFilter(Configuration config) {

        // Filters are built from configuration, so subclasses take the same Configuration.
        super(config);
        
    }

    /**
     * Process the new entry, which may change some of its values.
     */
    public abstract void process(Context context, /* @Alterable */ NewContentEntry /* @Nonnull */ newEntry) throws SubmitException;

}
