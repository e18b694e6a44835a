package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Diff;
import com.bralatix.sdk.util.Difference;

import java.util.function.Function;

/**
 * The <b>EntryDiffsStandardDate</b> SDL tag
 * can be used to display differences between the value of
 * the standard date given by <b>name</b> between two consecutive
 * versions of the Entry:<br>
 *
 * <pre><code>
 *     &lt;tsi:if test="EntryDiffsStandardDate"
 *                name="due"&gt;
 * </code></pre>
 *
 * The only attribute used is
 * <b>name</b>, which specifies the name of the standard date
 * to compare.
 *
 * See {@link EntryDiffsTag} for more details.
 *
 */
public final class EntryDiffsStandardDate
    extends    EntryDiffsTag
{
    public EntryDiffsStandardDate(Configuration config)
    {
        super(config);
    }

    /**
     * Returns null for a null date name. Otherwise it compares the named standard date on both
     * versions, using the formatter for display.
     */
    public static final Difference getStandardDateDifference ( Entry cur
                                                             , Entry prev
                                                             , Function<UTCDisplayDate, String> dateFormatter
                                                             , String dateName
                                                             )
    {
        // A missing "name" attribute reaches here as null. Returning null makes the tag FALSE.
        if ( dateName == null )
        {
            return null;
        }

        UTCDisplayDate oldvalue = prev.getStandardDate(dateName);
        UTCDisplayDate newvalue = cur.getStandardDate(dateName);
        return Diff.computeUTCDisplayDateDiff( oldvalue, newvalue, dateFormatter );
    }

    @Override
    protected final Difference getDifference ( Scope scope
                                             , Entry cur
                                             , Entry prev
                                             )
    {
        // Unlike the sibling tags, getAttributeValue is called here without an explicit null
        // default.
        return getStandardDateDifference(cur, prev, getSdlTagUTCDisplayDateFormatter(scope), getAttributeValue("name",scope));
    }
}
