package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;

/**
 * A {@link DateTag} that uses the published version's publish date if the entry has one, otherwise the entry's
 * updated date.
 */
final public class EntryPublishedVersionPublishDate extends DateTag
{
    public EntryPublishedVersionPublishDate(Configuration config)
    {
        super(config);
    }

    /**
     * Falls back to the updated date when there is no published version publish date, so null is
     * returned only when there is no current entry.
     */
    @Override
    final public Date getDate(Scope scope)
    {
        final Entry currentEntry = scope.getCurrentEntry();
        if (currentEntry == null)
        {
            return null;
        }
        else
        {
            final Date latestPublishDate = currentEntry.getPublishedVersionPublishedDate();
            if (latestPublishDate == null)
            {
                return currentEntry.getDateUpdated();
            }
            else
            {
                // Only the published date is logged; the updated-date fallback is not.
                Debug.sdl.println("Using latest published date ", latestPublishDate);
                return latestPublishDate;
            }
        }
    }

    /**
     * Overridden to return false.
     * 
     * @return false
     */
    @Override
    final protected boolean isAllDay(final Scope scope)
    {
        // Always false, so the date is never treated as all-day.
        return false;
    }
}
