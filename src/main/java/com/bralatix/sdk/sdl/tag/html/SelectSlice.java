package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tag that outputs HTML of a time slice selection list.
 * 
 * The SelectSlice tag creates a HTML selection element for a designated time
 * slice (day, week, month, quarter, year or all).  By default, the tag analyzes
 * the focus date range of the current request and selects the matching slice;
 * if the range spans more than one slice, an extra option for the range size
 * is added and selected.
 */
public final class SelectSlice extends Tag
{
    /** Sets the name of the selection list set on the resulting HTML form. */
    public static final String ATTR_NAME = "name";
    /** Sets the displayed size of the date slices */
    public static final String ATTR_SIZE = "size";
    /** Explicitly sets the slice to be pre-selected. */
    public static final String ATTR_SELECT = "select";
    /** Additional attributes to set on the SELECT element. */
    public static final String ATTR_ATTRIBUTES = "attributes";
    
    /** Constant specifying a small slice option selected */
    public static final String SIZE_SMALL = "small";
    /** Constant specifying a long slice option selected */
    public static final String SIZE_LARGE = "large";
    
    private final static String [] SLICE_SMALL = { "d", "w", "m", "q", "y", "a" };
    public final static List<String> SLICE_RS =  Arrays.asList(SLICE_SMALL);
    /**
     * Range-unit codes parallel to SLICE_RS and SLICES; index i in all three lists refers to the
     * same slice, so their order must stay aligned.
     */
    public final static List<Integer>  SLICE_MATCH =
                       Arrays.asList(10, 11, 12, 13, 14, 15); 
    
   
    public final static String SLICES = "dwmqya"; // one character per slice, in SLICE_MATCH order
    

    // static variables for caching each locale
    private static Map<TractionLocale, String []> i18n_slice_large_arrays =
        Collections.synchronizedMap(new HashMap<TractionLocale, String []>());
    private static Map<TractionLocale, String []> i18n_slice_small_arrays =
        Collections.synchronizedMap(new HashMap<TractionLocale, String []>());
    private static Map<TractionLocale, String []> i18n_slice_plural_arrays =
        Collections.synchronizedMap(new HashMap<TractionLocale, String []>());

    
    /**
     * Get a copy of the array of strings for the slice names.  Browse the
     * i18n po file "core" for more info.
     *
     * @return a copy of the array of strings for the slice names.
     */
    public static final String [] getLocaleLargeSliceNames() {
        // Copies so callers cannot alter the shared cached array; the length 6 must match the
        // number of slices.
        return Arrays.copyOf(getLocaleLargeSliceNames_(), 6);
    }

    /**
     * Get a copy of the array of strings for the small slice names.  Browse
     * the i18n po file "core" for more info.
     *
     * @return a copy of the array of strings for small slice names.
     */
    public static final String [] getLocaleSmallSliceNames() {
        return Arrays.copyOf(getLocaleSmallSliceNames_(), 6);
    }
    
    /**
     * Get a copy of the array of strings for plural slice names.
     * Browse the i18n po file "core" for more info.
     *
     * @return a copy of the array of strings for plural slice names.
     */
    public static final String [] getLocalePluralSliceNames() {
        return Arrays.copyOf(getLocalePluralSliceNames_(), 6);
    }

    
    private static final String [] getLocaleLargeSliceNames_() {
        String [] cur = i18n_slice_large_arrays.get(i18n.getLocale());
        if (null == cur) {
            cur = new String[6];
            cur[0] = i18n.core("slice_day");
            cur[1] = i18n.core("slice_week");
            cur[2] = i18n.core("slice_month");
            cur[3] = i18n.core("slice_quarter");
            cur[4] = i18n.core("slice_year");
            cur[5] = i18n.core("slice_all");
            
            i18n_slice_large_arrays.put(i18n.getLocale(), cur);
        }
        return cur;
    }
    
    private static final String [] getLocaleSmallSliceNames_() {
        String [] cur = i18n_slice_small_arrays.get(i18n.getLocale());
        if (null == cur) {
            cur = new String[6];
            cur[0] = i18n.core("slice_day_small");
            cur[1] = i18n.core("slice_week_small");
            cur[2] = i18n.core("slice_month_small");
            cur[3] = i18n.core("slice_quarter_small");
            cur[4] = i18n.core("slice_year_small");
            cur[5] = i18n.core("slice_all_small");
            
            i18n_slice_small_arrays.put(i18n.getLocale(), cur);
        }
        return cur;
    }
    
    private static final String [] getLocalePluralSliceNames_() {
        String [] cur = i18n_slice_plural_arrays.get(i18n.getLocale());
        if (null == cur) {
            cur = new String[6];
            cur[0] = i18n.core("slice_day_plural");
            cur[1] = i18n.core("slice_week_plural");
            cur[2] = i18n.core("slice_month_plural");
            cur[3] = i18n.core("slice_quarter_plural");
            cur[4] = i18n.core("slice_year_plural");
            cur[5] = i18n.core("slice_all_plural");

            i18n_slice_plural_arrays.put(i18n.getLocale(), cur);
        }
        return cur;
    }

    
    /**
     * Standard Constructor
     *
     * @param config The configuration object.
     */
    public SelectSlice(Configuration config) {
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
        String        name, size, select, attributes;
        DateRange     focusRange;
        int           range_unit, range_size;
        boolean       small;
        String []     slices;
        
        // Begin reading in attributes from the tag...
        name = getAttributeValue(ATTR_NAME, scope, "rs");
        size = getAttributeValue(ATTR_SIZE, scope, SIZE_LARGE);
        select = getAttributeValue(ATTR_SELECT, scope, null);
        attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");
        
        small = SIZE_SMALL.equals(size);
        slices = (small ? getLocaleSmallSliceNames_() : getLocaleLargeSliceNames_());
        
        // Pull the focus range, range units, and range size.
        focusRange = scope.getCurrentJournalRequest().getFocusRange();
        range_unit = focusRange.getRangeUnit();
        // Forward and backward extends plus the focus slice itself, e.g. 1 back and 2 forward
        // gives a size of 4.
        range_size = (focusRange.getForwardExtend() +
                      focusRange.getBackwardExtend() + 1);
        
        // override range_unit with the script's override
        if (select != null && !select.isEmpty()) {
            // Only the first character of select counts, so "week" picks the "w" slice; an unknown
            // character keeps the request's range.
            int i = SLICES.indexOf(select.charAt(0));
            if (i != -1) {
                range_unit = SLICE_MATCH.get(i);
                range_size = 1;
            }
        }

        //
        // Output the HTML for the selection box.
        //
        HtmlUtil.printBeginSelect(out, name, attributes);
        
        // If the range is greater than one slice and we're not rapid selecting
        // a full range (the "all" slice), we add that option as well.
        if (range_size <= 1 || range_unit == 15)
        {
            for (int i = 0; i < slices.length; i++)
            {
                HtmlUtil.printOption(out, slices[i], SLICE_RS.get(i), 
                        (range_unit == SLICE_MATCH.get(i)));
            }
        }
        else
        {
            // If the range is greater than one slice, add the range option
            // after its unit.
            for (int i = 0; i < slices.length; i++)
            {
                HtmlUtil.printOption(out, slices[i], SLICE_RS.get(i), false);
                if (range_unit == SLICE_MATCH.get(i))
                {
                    // The multi-slice option has an empty value and is the only selected one, e.g.
                    // a 3-week range gives "3 weeks" after the week option, or "3" plus the small
                    // plural when small.
                    HtmlUtil.printOption(out, 
                            makeSpecialSlice(getLocalePluralSliceNames_()[i], range_size, small), 
                            "", true);
                }
            }
        }
        HtmlUtil.printEndSelect(out);
    }
    
    /**
     * @param slice the string slice
     * @param size the size of the slice
     * @param small true if you want the string to be small for the select box
     * @return the label for the multi-slice option
     */
    public final String makeSpecialSlice(String slice, int size, boolean small)
    {
        if (small)
        {
            // Small labels have no space between count and name to keep the select narrow.
            return size + slice;
        }
        else
        {
            return size + " " + slice;
        }
    }
}
