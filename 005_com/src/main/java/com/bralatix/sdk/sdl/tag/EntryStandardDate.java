package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.util.Date;

/**
 * Basic use of the Date tag, which overrides the getDate() and isAllDay() methods of the superclass to provide an
 * entry's standard date using that entry's native EntryClass-specific logic for determining what the appropriate
 * standard date for an entry is.
 * 
 * <pre>
 * &lt;forte:entryStandardDate [name="standardDateName"]/>
 * </pre>
 * 
 * Which standard, predefined date in the entry you get is based on the "name" attribute, though if omitted, this will
 * default to the "standard_date_name" configuration property. What the standard dates are depends on the underlying
 * EntryClass implementation.
 * 
 * The date is suitable for formatting using the date, datetime and time format attributes.
 * 
 */
@Beta
final public class EntryStandardDate extends DateTag
{
    public EntryStandardDate(Configuration config)
    {
        super(config);
    }

    /**
     * Returns null when there is no current entry or the entry class has no such date.
     */
    @Override
    final public Date getDate(Scope scope)
    {
        return getStandardEntryDate(scope).getDate();
    }

    /**
     * Gets the standard entry date name, which will
     * look at the "name" attribute to get the value.
     * Otherwise it falls back to the "standard_date_name"
     * configuration property;
     * 
     * @param Scope the scope
     * 
     * @return the name of the standard date
     */

    protected String getStandardDateName(Scope scope)
    {
        return getStandardDateName(this, scope);
    }

    /**
     * Shared with EntryStandardDateAllDay so both tags resolve the name the same way. May return
     * null if neither source is set.
     */
    protected final static String getStandardDateName(Tag tag, Scope scope)
    {
        String fromAttr = tag.getAttributeValue("name", scope, null);
        if (fromAttr == null)
        {
            return tag.getConfiguration().getProperty("standard_date_name");
        }
        else
        {
            return fromAttr;
        }
    }

    /**
     * Overridden to get isAllDay() from the same {@link UTCDisplayDate} that {@link #getDate(Scope)} used.
     */
    @Override
    final protected boolean isAllDay(final Scope scope)
    {
        // Uses the same cached date as getDate, so the date and the all-day flag always agree
        // within a scope.
        return getStandardEntryDate(scope).isAllDay();
    }

    /**
     * Overridden so that all-day dates from this tag skip the time format.
     * 
     * @return <code>true</code>.
     */
    @Override
    final protected boolean skipTimeFormatWithDateFormatForAllDayDate(Scope scope)
    {
        return true;
    }

    /**
     * Get the standard entry date.
     * 
     * @param scope the scope
     * 
     * @return the standard entry date.
     */
    protected UTCDisplayDate getStandardEntryDate(Scope scope)
    {
        // A missing entry gives the null-object date, so callers never have to check for null.
        Entry currentEntry = scope.getCurrentEntry();
        if (currentEntry == null)
        {
            return NULL_STANDARD_DATE;
        }
        else
        {
            return getOrLoadStandardEntryDate(this, getStandardDateName(scope), scope, currentEntry);
        }
    }

    /**
     * Looks to the {@link Scope} for a {@link UTCDisplayDate} standard entry date for the given {@link Entry}.
     * 
     * 
     * 
     * Caches the result in the {@link Scope} in a variable named based on the passed {@link Entry} and standard date
     * name.
     * 
     * @param dateName standard entry date name
     * @param scope Scope that this is a part of
     * @return a UTCDisplayDate (never null)
     */
    public static final UTCDisplayDate getOrLoadStandardEntryDate(Tag tag, String dateName, Scope scope,
                                                                  Entry currentEntry)
    {
        // The cache is keyed per entry and date name, so different names on the same entry do not
        // collide.
        String variableName = getVariableName(currentEntry, dateName);
        // Only non-null dates are ever stored, so a null result here means a cache miss.
        UTCDisplayDate cachedDate = (UTCDisplayDate) scope.getVariable(variableName);
        if (cachedDate != null)
        {
            return cachedDate;
        }
        else
        {
            return getAndCacheStandardEntryDate(scope, currentEntry, dateName, variableName);
        }
    }

    /**
     * Gets a UTCDisplayDate standard entry date for the given entry.
     * 
     * 
     * 
     * Caches the result in the {@link Scope} in a variable named based on the passed {@link Entry} and standard date
     * name.
     * 
     * @param scope Scope to cache in
     * @param currentEntry Entry to find date for.
     * @param dateName standard entry date name.
     * 
     */
    public static final UTCDisplayDate getAndCacheStandardEntryDate(Scope scope, Entry currentEntry, String dateName)
    {
        return getAndCacheStandardEntryDate(scope, currentEntry, dateName, getVariableName(currentEntry, dateName));
    }

    /**
     * Gets a UTCDisplayDate standard entry date for the given entry.
     * 
     * 
     * 
     * Caches the result in the {@link Scope} in a variable named based on the passed {@link Entry} and standard date
     * name.
     * 
     * @param scope Scope to cache in
     * @param currentEntry Entry to find date for.
     * @param dateName standard entry date name.
     * @param variableName to set into the scope
     */
    public static final UTCDisplayDate getAndCacheStandardEntryDate(Scope scope, Entry currentEntry, String dateName,
                                                                    String variableName)
    {
        // Always caches, including the NULL_STANDARD_DATE placeholder, so a missing date is not
        // reloaded later in the same scope.
        final UTCDisplayDate date = getStandardEntryDate(scope.getContext(), currentEntry, dateName);
        scope.setVariable(variableName, date);
        return date;
    }

    /**
     * Example: an exact entry with id X and the name "due" gives "__UTCDisplayDate:exact:X:due".
     * The exact marker keeps it apart from the non-exact entry with the same id. A null name
     * appends "null".
     */
    private static final String getVariableName(Entry currentEntry, String dateName)
    {
        StringBuilder varName = new StringBuilder("__UTCDisplayDate:");
        if (currentEntry.isExact())
        {
            varName.append("exact:");
        }
        varName.append(currentEntry.getTractionId().toString()).append(":");
        varName.append(dateName);
        return varName.toString();
    }

    /**
     * Gets a UTCDisplayDate standard entry date for the given entry.
     * 
     * @param context The context to load the date with.
     * @param currentEntry The entry to load standard date for.
     * @param dateName name of the standard date to load
     * @return a UTCDisplayDate (never null, use {@link UTCDisplayDate#getDate()} to get null if not set)
     */
    protected static final UTCDisplayDate getStandardEntryDate(Context context, Entry currentEntry, String dateName)
    {
        // The entry class may return null; it is replaced so the result is never null.
        UTCDisplayDate entryDate = currentEntry.getEntryClass().getStandardDate(context, currentEntry, dateName);
        if (entryDate == null)
        {
            return NULL_STANDARD_DATE;
        }
        else
        {
            return entryDate;
        }
    }

    /**
     * Default "NULL" implementation that has null date and isAllDay() false.
     */
    protected static final UTCDisplayDate NULL_STANDARD_DATE = new UTCDisplayDate()
    {
        @Override
        public final Date getDate()
        {
            return null;
        }

        @Override
        public final boolean isAllDay()
        {
            return false;
        }
    };
}
