package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * <p>parse traction id/s from a string into a set variable name.</p>
 * 
 * <p>Required Attributes:</p>
 * <ul>
 * <li>ids: the ids string. Can be Traction Ids.</li>
 * <li>set: variable name to set with an ArrayList of TractionId's.</li>
 * </ul>
 * 
 * <p>Optional Attributes:</p>
 * <ul>
 * <li>allowduplicates: when "false" all returned TractionId's will be unique. Defaults to "true".</li>
 * <li>entriesonly: when "true" all returned TractionId's that point to log items will contain an entry, but
 *      specific versions of those entries in the ids string may be removed due to the uniqueness constraint.
 * </ul>
 * 
 * @sdl.tag name="ParseTractionIds"
 */
public class ParseTractionIds extends Tag
{
    public ParseTractionIds(Configuration config)
    {
        super(config);
    }

    
    /** Attribute: <code>ids</code>; required; One or more ids to parse. Can be Traction Ids. */
    public static final String ATTR_IDS = "ids";
    
    /** Attribute: <code>allowduplicates</code>; optional; Defaults to "true". When "false" all returned TractionId's will be unique. */
    public static final String ATTR_ALLOW_DUPLICATES = "allowduplicates";
    
    /** Attribute: <code>set</code>; required; scope variable to place ArrayList of TractionId's into after parsing. */
    public static final String ATTR_SET = "set";
    
    /** Attribute: <code>global</code>; optional; By default set variable to be on the global scope; "false" for no global */
    public static final String ATTR_GLOBAL = "global";
    
    /** Attribute: <code>entriesonly</code>; whether to strip item versions from all ids, retaining only entry versions; optional,
     * defaults to false. */ 
    public static final String ATTR_ENTRIES_ONLY = "entriesonly";
    
    public void eval (Scope scope, PrintWriter out) throws IOException
    {
        String idStr = getAttributeValue(ATTR_IDS, scope, null);
        String varName = getAttributeValue(ATTR_SET, scope, null);
        
        // If either required attribute is missing, nothing is set, so any earlier value of the
        // variable stays.
        if (idStr != null && varName != null)
        {
            TractionId ids[] = scope.getContext().getRapidSelector().parseTractionIds(idStr);

            // When no ids parse, the variable is also left untouched rather than set to an empty
            // list.
            if (ids != null && ids.length >= 1)
            {
                final boolean entriesOnly = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_ENTRIES_ONLY, scope, null), false);
                
                ArrayList<TractionId> finalList = new ArrayList<TractionId>();

                // Duplicates are allowed unless the attribute says otherwise.
                if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_ALLOW_DUPLICATES, scope, null), true))
                {
                    for (TractionId id : ids)
                    {
                        // The item part is stripped before the validity check, so entry-only ids
                        // are what get validated and stored.
                        if (entriesOnly) id = id.removeItem();
                        if (id.isValid()) finalList.add(id);
                    }
                }
                else
                {
                    HashSet<TractionId> alreadySeen = new HashSet<TractionId>();
                    
                    for (TractionId id : ids)
                    {
                        // Ids are reduced before deduplication. Two versions of the same entry
                        // therefore collapse into one when entriesonly is set.
                        if (entriesOnly) id = id.removeItem();
                        
                        if (id.isValid() && !alreadySeen.contains(id))
                        {
                            finalList.add(id);
                            // The first occurrence is kept, so the output keeps the input order.
                            alreadySeen.add(id);
                        }
                    }
                }
                
                // The variable is global unless global="false".
                if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_GLOBAL, scope, null), true))
                {
                    scope.setGlobalVariable(varName, finalList);
                }
                else
                {
                    scope.setVariable(varName, finalList);
                }
            }
        }
    }
}
