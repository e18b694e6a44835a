package com.bralatix.sdk.edit;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;

/**
 * Container for a configured <i>filter</i> that processes a new entry.
 * 
 * @See NewEntry
 */

public abstract class EntryFilter extends ConfiguredElement {
    
    /**
     * Called once for each new entry. Throwing SubmitException lets the filter reject the entry.
     */
    public abstract void process(Context context, NewEntry newEntry)
            throws SubmitException;

}
