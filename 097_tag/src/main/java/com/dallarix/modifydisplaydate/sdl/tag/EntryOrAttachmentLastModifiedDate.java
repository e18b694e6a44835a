package com.dallarix.modifydisplaydate.sdl.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * Shows the newest modification date among an entry and its attachments.
 */
public final class EntryOrAttachmentLastModifiedDate extends DateTag {
    @Override
    public final Date getDate(Scope scope) {
        // Get the "current" entry via the scope:
        Entry entry = scope.getCurrentEntry();
        // Without a current entry there is no date to show.
        if (entry == null) {
            return null;
        }

        // Iterate over the attachments, keeping the latest modification date:
        AttachmentIterator attachments = entry.getAttachments();
        // Starts from the entry's own date, so with no attachments the result is the entry date
        // unchanged.
        Date datelast= entry.getDateLastModified();
        while (attachments.hasNext()) {
            Date dateCurrent=attachments.nextAttachment().getDateLastModified();
            // Only a strictly later date replaces the current one, so equal dates keep the earlier
            // value.
            if (dateCurrent.after(datelast)){
                datelast=dateCurrent;
            }
        }

        return datelast;
    }
}
