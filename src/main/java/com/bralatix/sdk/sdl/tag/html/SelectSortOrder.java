package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Display a &lt;SELECT&gt; for the various sort options. 
 */
public final class SelectSortOrder extends Tag
{
    /** Determines the name of the select element. */
    public static final String ATTR_NAME = "name";
    /** The displayed selection name for the 'newest first' property. */
    public static final String ATTR_NEWEST_FIRST = "newestfirst";
    /** The displayed selection name for the 'oldest first' property. */
    public static final String ATTR_OLDEST_FIRST = "oldestfirst";
    /** The displayed selection name for the alphabetical order ascending. */
    public static final String ATTR_A_TO_Z = "atoz";
    /** The displayed selection name for the alphabetical order descending. */
    public static final String ATTR_Z_TO_A = "ztoa";
    /** Additional attributes to set on the SELECT element. */
    public static final String ATTR_ATTRIBUTES = "attributes";
    
    /**
     * Standard Constructor
     *
     * @param config The configuration object.
     */
    public SelectSortOrder(Configuration config) {
        super(config);
    }

    /**
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope,
     *      java.io.PrintWriter)
     */
    @Override
    public final void
    eval(Scope scope, PrintWriter out) throws IOException
    {
        // Begin reading in attributes from the tag...
        String name = getAttributeValue(ATTR_NAME, scope, "rs");
        String newest = getAttributeValue(ATTR_NEWEST_FIRST, scope, i18n.core("chunknav_newest_first"));
        String oldest = getAttributeValue(ATTR_OLDEST_FIRST, scope, i18n.core("chunknav_oldest_first"));
        String alpha = getAttributeValue(ATTR_A_TO_Z, scope, i18n.core("chunknav_alpha_a_first"));
        String ralpha = getAttributeValue(ATTR_Z_TO_A, scope, i18n.core("chunknav_alpha_z_first"));
        String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");
        
        int sortOrder = scope.getCurrentJournalRequest().getSortOrder();

        HtmlUtil.printBeginSelect(out, name, attributes);
        // Sort orders 0 and 2 both select newest first, so newest first is also chosen when the
        // sort order is 0.
        HtmlUtil.printOption(out, newest, "filo",
                (sortOrder == 2 || sortOrder == 0));
        HtmlUtil.printOption(out, oldest, "fifo",
                (sortOrder == 1));
        HtmlUtil.printOption(out, alpha, "alpha",
                (sortOrder == 3));
        // No option maps to sort order 4; a request with that or any other unlisted code shows
        // nothing selected.
        HtmlUtil.printOption(out, ralpha, "reversealpha",
                (sortOrder == 5));
        HtmlUtil.printEndSelect(out);
    }
}
