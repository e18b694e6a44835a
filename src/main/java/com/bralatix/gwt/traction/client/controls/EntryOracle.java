/*
 * Abstract base for oracles that suggest EntryDetails; the no-argument constructor passes a null
 * display and value pair provider to the superclass.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.EntryDetails;

public abstract class EntryOracle extends AbstractEntrySuggestionOracle<EntryDetails>
{
    public EntryOracle()
    {
        this(null);
    }

    public EntryOracle(DisplayValuePairProvider<? super EntryDetails> displayValuePairProvider)
    {
        super(displayValuePairProvider);
    }
}
