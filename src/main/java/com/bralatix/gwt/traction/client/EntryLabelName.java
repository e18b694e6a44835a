/*
 * A label that stands for one entry. The entry's project and the result of getIdOrTitle(66) go to
 * LabelName, while the stored details supply the rapid-selector text and the traction id.
 */
package com.bralatix.gwt.traction.client;

import com.bralatix.gwt.traction.client.util.CookiePrefs;

public class EntryLabelName extends LabelName
{
    private EntryDetails details;
    
    public EntryLabelName(EntryDetails details)
    {
        super(details.getId().getProject(), details.getIdOrTitle(66), null);
        this.details = details;
    }
    
    public EntryDetails getDetails()
    {
        return details;
    }
    
    @Override
    public String getRapidSelectorFormat()
    {
        return details.getEntryLabelRapidSelectorFormat();
    }
    
    @Override
    public String getEditFormat(String delimiter)
    {
        if (delimiter == null)
        {
            delimiter = CookiePrefs.get(CookiePrefs.Preference.LabelDelimiter);
        }
        // With delimiter / and project Ops this gives /Ops/ followed by the inherited name; a null
        // delimiter is replaced by the LabelDelimiter cookie preference.
        return delimiter + details.getId().getProject().getName() + delimiter + name;
    }

    @Override
    public TractionId getTractionId()
    {
        return details.getId();
    }
}
