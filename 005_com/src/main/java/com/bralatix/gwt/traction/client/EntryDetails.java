/*
 * EntryDetails is a ContentDetails whose content text serves as the entry title, with title
 * helpers and label formats built on that. getValue uses the fully qualified id when there is one
 * and the title text otherwise, and the rapid-selector format also needs a custom entry type.
 */
package com.bralatix.gwt.traction.client;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;

import java.util.Date;

public class EntryDetails extends ContentDetails
{
    public EntryDetails()
    {
        // Used by RPC.
    }
    
    public EntryDetails(TractionId entryId, String titleText, User author, Date date, int status, String customEntryType)
    {
        super(entryId, titleText, author, date, status, customEntryType);
    }
    
    public EntryDetails(TractionId entryId)
    {
        super(entryId);
    }
    
    public final String getTitleText()
    {
        return getContentText();
    }
    
    public final String getTitleHtml()
    {
        // Escapes the title so it can be inserted as HTML without its markup taking effect.
        return SafeHtmlUtils.htmlEscape(this.getTitleText());
    }
    
    public final String getIdColonTitle(int maxLength)
    {
        return getIdColonContentText(maxLength);
    }
    
    public final String getIdOrTitle(int maxLength)
    {
        return getIdOrContentText(maxLength);
    }

    @Override
    public String getValue()
    {
        // Without an id the title becomes the value: null gives "" and a blank title gives "-", so
        // the value is never null in that branch.
        TractionId id = getId();
        if (id == null)
        {
            String content = getContentText();
            if (content == null)
            {
                return "";
            }
            if (content.trim().isEmpty())
            {
                return "-";
            }
            return content;
        }
        return id.getFqid();
    }
    
    public String getEntryLabelRapidSelectorFormat()
    {
        // Only entries with a custom entry type can be formatted; e.g. project "Ops", type "goal"
        // and entry 12 give "::Ops:-e:goal:12".
        if (customEntryType == null)
        {
            throw new IllegalStateException("Can't create an entry tag for this entry.");
        }
        return "::" + getId().getProject().getName() + ':' + "-e:" + customEntryType + ':' + getId().getEntry();
    }
}
