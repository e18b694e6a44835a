/*
 * Lists the ways an entry form can be started and maps each to checks, a default title from
 * EntryFormUtil and an activity operation. Only EDIT, not EDIT_READONLY, gets the edit-specific
 * title and operation.
 */
package tsi.sdk.data.entry;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.StandardOperation;

public enum EntrySourceOperationType
{

    NEW_NORMAL,

    NEW_NAMED,

    EDIT,
    EDIT_READONLY,

    COMMENT,

    EMAIL_REPLY,

    TEMPLATE,

    OTHER_RELATED,

    DELETE,
    COPY_AND_DELETE,

    SPECIAL,
    COPY,
    ;

    public final boolean isEdit()
    {
        return (this == EDIT || this == EDIT_READONLY);
    }

    public final boolean isCopy()
    {
        return (this == COPY);
    }

    /**
     * COMMENT and EMAIL_REPLY count as replies, the same pair that getActivityOperation maps to
     * ENTRY_REPLY.
     */
    public final boolean isReply()
    {
        return (this == COMMENT || this == EMAIL_REPLY);
    }

    public final String getDefaultTitle(EntryClass entryClass)
    {
        switch (this)
        {
            case EDIT:
                return EntryFormUtil.getEditEntryDefaultTitle(entryClass);
            case COMMENT:
                return EntryFormUtil.getCommentDefaultTitle(entryClass);
            case EMAIL_REPLY:
                return EntryFormUtil.getEmailReplyDefaultTitle(entryClass);
            // Every constant other than the three above, including EDIT_READONLY and COPY, takes
            // the new-entry title.
            default:
                return EntryFormUtil.getNewEntryDefaultTitle(entryClass);
        }
    }

    public final Operation getActivityOperation()
    {
        switch (this)
        {
            case EDIT:
                return StandardOperation.ENTRY_EDIT;
            case COMMENT:
            case EMAIL_REPLY:
                return StandardOperation.ENTRY_REPLY;
            // Likewise, all remaining constants, EDIT_READONLY among them, are reported as entry
            // creation.
            default:
                return StandardOperation.ENTRY_CREATE;
        }
    }

}
