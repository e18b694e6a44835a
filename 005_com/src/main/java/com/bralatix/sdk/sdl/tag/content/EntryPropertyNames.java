package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * Iterates over the names of each of the Properties associated with
 * the current Entry.  Each name is stored in the variable given by
 * the "set" attribute ("propname" by default); the names are sorted
 * case-insensitively when the "sort" attribute is true.
 */
public class EntryPropertyNames extends LoopTag
{
    public static final String ATTR_SET = "set";
    public static final String DEFAULT_SET_ATTR = "propname";
    private static final String ATTR_SORT="sort";
    
    /**
     * @see LoopTag
     */
    @Override
    public void eval(final Scope scope, final PrintWriter out)
            throws IOException
    {
        int loopcounter = 0;
        Entry entry = scope.getCurrentEntry();
        Scope s = scope.create(this);

        if (entry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
        }
        else
        {
            // A null array skips the loop, so evalNones receives zero.
            String[] propertyNames = entry.getProperties().getPropertyNames();

            if (propertyNames != null)
            {
                // The sort reorders the array in place, ignoring case, and runs before skip is
                // applied, so skip counts positions in sorted order.
                if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SORT, scope, null), false))
                {
                    // case-insensitive sort
                    Arrays.sort(propertyNames, String.CASE_INSENSITIVE_ORDER);
                }

                int max = getMaxAttribute(scope);
                String set = getAttributeValue(ATTR_SET, scope, DEFAULT_SET_ATTR);
    
                // The loop starts at the skip offset. Its second argument tells shouldContinueLoop
                // whether another name follows; for 3 names and skip 1, i runs 1 then 2, and false
                // is passed at i=2.
                for (int i=getSkipAttribute(scope);
                     i < propertyNames.length &&
                         shouldContinueLoop(loopcounter++, ((i+1)  < propertyNames.length), s, max);
                     i++)
                {
                    s.setVariable(set, propertyNames[i]);
                    evalChildren(s, out);
                }
            }
        }

        evalNones(loopcounter, s, out);
    }
}
