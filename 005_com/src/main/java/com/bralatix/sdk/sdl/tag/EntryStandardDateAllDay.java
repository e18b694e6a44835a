package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Tag returns true if the current entry's standard date is an all-day date or false if the standard date is a
 * "floating" time or "exact" date or if there is no current entry to work with.
 * 
 * <pre>
 * &lt;forte:entryStandardDateAllDay name="standardDateName"></forte:entryStandardDateAllDay>
 * </pre>
 * 
 * Which standard, predefined date in the entry you get is based on the "name" attribute, though if omitted, this will
 * default to the "standard_date_name" configuration property.
 * 
 * @see EntryStandardDate
 * 
 */

public class EntryStandardDateAllDay extends BooleanTag
{
    public EntryStandardDateAllDay(Configuration config)
    {
        super(config);
    }


    /**
     * False when there is no entry or no such date, because the null date is never all-day.
     */
    @Override
    public final boolean isTrue(Scope scope)
    {
        return getStandardEntryDate(scope).isAllDay();
    }

    /**
     * Basically exactly from EntryStandardDate
     */
    protected String getStandardDateName(Scope scope)
    {
        return EntryStandardDate.getStandardDateName(this, scope);
    }

    /**
     * Same implementation as {@link EntryStandardDate#getStandardEntryDate(Scope)}, returning the cached date if
     * present.
     */
    protected final UTCDisplayDate getStandardEntryDate(Scope scope)
    {
        // Goes through the shared scope cache, so this tag and EntryStandardDate load each entry
        // and name pair only once.
        Entry currentEntry = scope.getCurrentEntry();
        if (currentEntry == null)
        {
            return EntryStandardDate.NULL_STANDARD_DATE;
        }
        else
        {
            return EntryStandardDate.getOrLoadStandardEntryDate(this, getStandardDateName(scope), scope, currentEntry);
        }
    }

}
