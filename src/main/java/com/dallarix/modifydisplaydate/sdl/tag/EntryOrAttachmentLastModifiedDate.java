/*
 * Supplies a date tag's value as the latest last-modified date among the scope's current entry and
 * its attachments. It scans every attachment against a running maximum seeded from the entry's own
 * date.
 */
package com.dallarix.modifydisplaydate.sdl.tag;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

/**
 * <p>
 * A tag that returns the latest modified date for the entry or any attachements associated with the current entry.
 * </p>
 */
public final class EntryOrAttachmentLastModifiedDate extends DateTag {

   public EntryOrAttachmentLastModifiedDate(final Configuration config) {
      super(config);
   }

   public final Date getDate(final Scope scope) {
      final Entry entry = scope.getCurrentEntry();
      if (entry == null) {
        return null;
      }

      final AttachmentIterator it = entry.getAttachments();

      // Starting from the entry's date means an entry with no attachments returns that date
      // unchanged.
      Date latestAttachmentDate = entry.getDateLastModified();
      while (it.hasNext()) {
        Attachment attachment = it.next();
        Date modified = attachment.getDateLastModified();
        // The comparison is strict, so an equal attachment date leaves the held value in place.
        if (modified.after(latestAttachmentDate)) {
          latestAttachmentDate = modified; 
        }
      }
      return latestAttachmentDate;
   }
}
