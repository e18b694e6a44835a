package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Diff;
import com.bralatix.sdk.util.Difference;

/**
 * The <b>EntryDiffsProperty</b> SDL tag
 * can be used to display differences between the
 * values of a particular Property across consecutive versions
 * of the same Entry.<br>
 * <pre><code>
 *     &lt;tsi:if test="EntryDiffsProperty"
 *                name="issue.priority" list="true"/&gt;
 * </code></pre>
 * The <b>name</b> attribute indicates the property to diff
 * while the <b>list</b> attribute indicates whether the value
 * should be treated as a list for the purposes of the diff.
 * It defaults to <b>false</b>.<br>
 *
 * The old value of the Property is compared against the new value.
 *
 * See {@link EntryDiffsTag} for more details.<br>
 *
 */
public class EntryDiffsProperty
    extends    EntryDiffsTag
{
    public EntryDiffsProperty(Configuration config)
    {
        super(config);
    }

    private static final String ATTR_NAME = "name";

    private static final String ATTR_LIST = "list";

    /**
     * Returns null when name is null. Otherwise it compares the raw property strings of the two
     * versions, and listMode treats them as lists.
     */
    public static final Difference getEntryPropertyDifference ( Entry cur
                                                              , Entry prev
                                                              , String name
                                                              , boolean listMode
                                                              )
    {
        // A missing "name" attribute arrives as null and makes the tag FALSE.
        if ( name == null )
        {
            return null;
        }

        String oldvalue = prev.getProperties().getProperty(name);
        String newvalue = cur.getProperties().getProperty(name);
        return Diff.computePropertyDiff(oldvalue, newvalue, listMode);
    }

    @Override
    protected final Difference getDifference ( Scope scope
                                             , Entry cur
                                             , Entry prev
                                             )
    {
        // The "list" attribute falls back to false when it is absent or cannot be converted.
        return getEntryPropertyDifference(cur, prev, getAttributeValue(ATTR_NAME,scope,null), NativeTypeConversion.string2boolean(getAttributeValue(ATTR_LIST,scope),false));
    }
}
