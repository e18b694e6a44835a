/*
 * Chooses one moderation message for the current Entry by priority: draft first, then hidden, then
 * published only on request. Each message comes from getMessage with a property name and a fixed
 * key, and the protected getters let a subclass replace a single message.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

/**
 * Prints out the most relevant of "draft", "published", &amp; "hidden"
 * messages (as applicable).  The "published" message is only printed
 * when the "force" attribute is true.
 *
 * @see EntryStatusMessage
 */

public class EntryModerationStatusMessage extends EntryStatusMessage
{
    /**
     * Attribute name checked only for entries that are neither draft nor hidden.
     */
    public static final String ATTR_NAME_FORCE_STATUS_MESSAGE = "force";
    
    public static final String PROP_NAME_MESSAGE_DRAFT = "message_draft";
    public static final String PROP_NAME_MESSAGE_HIDDEN = "message_hidden";
    public static final String PROP_NAME_MESSAGE_PUBLISHED = "message_published";
    
    public static final String PROP_MESSAGE_DRAFT_COMMENT_WITH_DRAFT_TARGET = "message_draft_comment_draft_target";
    
    @Override
    protected final String getStatusMessage(Scope scope, Entry entry)
    {
        if (entry.isDraft())
        {
            return getMessageDraft(entry);
        }
        else if (entry.isHidden())
        {
            return getMessageHidden(entry);
        }
        else if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_NAME_FORCE_STATUS_MESSAGE, scope), false))
        {
            return getMessagePublished(entry);
        }
        
        return null;
    }
    
    protected String getMessageDraft(final Entry entry)
    {
        return getMessage(entry, PROP_NAME_MESSAGE_DRAFT, "entrycontrols_status_draft");
    }

    protected String getMessageHidden(final Entry entry)
    {
        return getMessage(entry, PROP_NAME_MESSAGE_HIDDEN, "entrycontrols_status_hidden");
    }
    
    protected String getMessagePublished(final Entry entry)
    {
        return getMessage(entry, PROP_NAME_MESSAGE_PUBLISHED, "entrycontrols_status_published");
    }
}
