package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Diff;
import com.bralatix.sdk.util.Difference;

import java.util.function.Function;

/**
 * The <b>EntryDiffsCalendarDateRange</b> SDL tag
 * can be used to display differences between the calendar
 * date (date/time) range of consecutive versions of the same
 * Entry.<br>
 * <pre><code>
 *      &lt;tsi:if test="EntryDiffsCalendarDateRange"
 *                  property="startdate"/&gt;
 * </code></pre>
 * The <b>property</b> attribute specifies what
 * calendar date range property to compare.
 * Set <b>property</b> to one of:<br>
 * <ul>
 * <li>startdate</li>
 * <li>enddate</li>
 * <li>allday</li>
 * </ul>
 * If the calendar date range property in question has changed
 * between the current and previous versions of the Entry
 * then the tag will be TRUE.
 * Otherwise the tag will be FALSE.
 * See {@link EntryDiffsTag} for more details.
 *
 */
public final class EntryDiffsCalendarDateRange
    extends    EntryDiffsTag
{
    public EntryDiffsCalendarDateRange(Configuration config)
    {
        super(config);
    }

    /** The "property" attribute. */
    private static final String PROP_NAME_CALENDAR_DATE_RANGE_PROPERTY = "property";

    /**
     * Diffs a "calendar date range" property between two versions of
     * an Entry.
     *
     * @param cur the current version of the Entry
     * @param prev the previous version of the Entry
     * @param dateFormatter the converter from {@link UTCDisplayDate} to {@link String}
     *        used to format the datetime value into its final form
     * @param property the calendar date range property to diff
     * @return a {@link Difference} describing the change or null if
     *         the property is missing or unknown
     */
    public static final Difference getCalendarDateRangeDifference ( Entry cur
                                                                  , Entry prev
                                                                  , Function<UTCDisplayDate, String> dateFormatter
                                                                  , String property
                                                                  )
    {
        // Both ranges are read before the property check, so a null prev or cur throws even when
        // property is null. The false argument is passed through as given and is not interpreted
        // here.
        UTCCalendarDateRange oldvalue = prev.getCalendarDateRange(false);
        UTCCalendarDateRange newvalue = cur.getCalendarDateRange(false);

        // A missing "property" attribute reaches here as null. Returning null makes the tag FALSE,
        // and it also keeps the string switch below from throwing on null.
        if ( property == null )
        {
            return null;
        }

        // Matching is case-sensitive, so "StartDate" falls to the default and yields no
        // difference.
        switch ( property )
        {
        case "allday" :
            return Diff.computeUTCCalendarDateRangeAllDayDiff(oldvalue, newvalue);
        case "startdate" :
            // Only the start and end dates take the formatter. The all-day diff compares the flag
            // and needs no formatting.
            return Diff.computeUTCCalendarDateRangeStartDateDiff(oldvalue, newvalue, dateFormatter);
        case "enddate" :
            return Diff.computeUTCCalendarDateRangeEndDateDiff(oldvalue, newvalue, dateFormatter);
        // An unrecognised property name yields null rather than an error, so a misspelt attribute
        // silently makes the tag FALSE.
        default :
            return null;
        }
    }

    @Override
    protected final Difference getDifference ( Scope scope
                                             , Entry cur
                                             , Entry prev
                                             )
    {
        // The attribute is read from the tag's configuration with a null default, so an absent
        // attribute reaches the null check in getCalendarDateRangeDifference.
        return getCalendarDateRangeDifference(cur
                                             ,prev
                                             ,getSdlTagUTCDisplayDateFormatter(scope)
                                             ,SimpleProperties.loadString(getConfiguration(), PROP_NAME_CALENDAR_DATE_RANGE_PROPERTY, null));
    }

    /**
     * Always returns true.
     *
     * @param scope the current {@link Scope}
     * @return always true
     */
    @Override
    protected final boolean skipTimeFormatWithDateFormatForAllDayDate ( Scope scope )
    {
        // The tag always reports true here, whatever the scope.
        return true;
    }
}
