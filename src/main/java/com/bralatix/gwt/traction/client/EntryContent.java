/*
 * Pairs an entry's details with a content string as one view payload. The no-argument constructor
 * leaves both fields null, and there are no setters, so values come from the two-argument
 * constructor or from deserialization.
 */
package com.bralatix.gwt.traction.client;

public class EntryContent implements ViewContent
{
    // Fields ------------------------------------------------------------------------------------------------------------------------------------------

    private EntryDetails details;
    private String content;
    // Construction ------------------------------------------------------------------------------------------------------------------------------------

    public EntryContent()
    {
        // Really only used by GWT RPC.
    }

    public EntryContent(EntryDetails details, String content)
    {
        this.details = details;
        this.content = content;
    }

    // Code --------------------------------------------------------------------------------------------------------------------------------------------

    public EntryDetails getDetails()
    {
        return details;
    }

    public String getContent()
    {
        return content;
    }
}
