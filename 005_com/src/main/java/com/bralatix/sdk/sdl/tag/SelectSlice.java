package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * &lt;select:slice&gt;
 * <p>
 *
 */
public final class SelectSlice extends Tag {
	
    public static final String ATTR_NAME = "name";
    public static final String ATTR_SIZE = "size";
    
    public static final String ATTR_SELECT = "select";
    public static final String ATTR_ATTRIBUTES = "attributes";

    /** Contains a string indicating the size of text to write.  Should be one of SIZE_SMALL or SIZE_LARGE. */
    public static final String SIZE_SMALL= "small";
    public static final String SIZE_LARGE = "large";

    
    /**
     * This is the list of the one character representations of our time-slices, used to 
     * map time-slice indices to Strings that contain the one char representation and allow us to
     * iterate over them.
     */
    private static final String[] SLICE_SMALL= {"d","w","m","q","y","a"};
    /** As {@link #SLICE_SMALL}, but as a List. */
    public static final List<String> SLICE_RS = Arrays.asList(SLICE_SMALL);
    
    /** 
     * The range unit that corresponds to each time-slice in {@code SLICE_SMALL}, by index.
     */
    public static final List<Integer> SLICE_MATCH 
    	= Arrays.asList(new Integer[]{10, 
    			                      11,
    			                      12,
    			                      13,
    			                      14,
    			                      15
    });
    
    /** The valid values of the {@code select} attribute. */
    public static final String SLICES = "dwmqya";
    
    /** Per-locale caches of slice names. */
    private static Map<TractionLocale, String[]> i18n_slice_large_arrays = Collections.synchronizedMap( new HashMap<TractionLocale, String[]>());
    private static Map<TractionLocale, String[]> i18n_slice_small_arrays = Collections.synchronizedMap( new HashMap<TractionLocale, String[]>());
    private static Map<TractionLocale, String[]> i18n_slice_plural_arrays = Collections.synchronizedMap( new HashMap<TractionLocale, String[]>());

	/**
	 * Returns copies, so callers cannot change the cached per-locale arrays.
	 */
	public final static String[] getLocaleLargeSliceNames() { 
		return Arrays.copyOf(getLocaleLargeSliceNames_(), 6);
	}
	public final static String[] getLocaleSmallSliceNames(){
		return Arrays.copyOf(getLocaleSmallSliceNames_(), 6);
	}
	public final static String[] getLocalePluralSliceNames(){
		return Arrays.copyOf(getLocalePluralSliceNames_(), 6);
	}
	
	/**
	 * Builds the names on first use for a locale and caches them; two threads may both build one,
	 * and the last put wins with equal content.
	 */
	private final static String[] getLocaleLargeSliceNames_() {

		String[] cur = i18n_slice_large_arrays.get(i18n.getLocale());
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

	private static final String[] getLocaleSmallSliceNames_() {
		String[] cur = i18n_slice_small_arrays.get(i18n.getLocale());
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
	
	private final static String[] getLocalePluralSliceNames_() {
		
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
	
    public SelectSlice(Configuration config) {
        super(config);
    }  
    
    /** 
     * Writes the time-slice select element, adding a multi-slice option when the current range spans more than one slice.
     */
    public final void eval (Scope scope, PrintWriter out)
        throws IOException
    {
        String name = getAttributeValue(ATTR_NAME, scope, "rs");
        String size = getAttributeValue(ATTR_SIZE, scope, SIZE_LARGE);
        String select = getAttributeValue(ATTR_SELECT, scope, null);
        String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");

        final boolean sizeSmall = SIZE_SMALL.equals(size);
        
        // The name arrays, SLICE_RS and SLICE_MATCH must all stay six long and in the same d, w,
        // m, q, y, a order.
        final String[] slice_names= (sizeSmall) ? getLocaleSmallSliceNames_() : getLocaleLargeSliceNames_();
        //Retrieve the current DateRange from the scope
        DateRange focusRange = scope.getCurrentJournalRequest().getFocusRange();
        int rangeUnit = focusRange.getRangeUnit();
        //Calculate the current range size (includes the focus slice).
        int rangeSize = focusRange.getForwardExtend() + focusRange.getBackwardExtend() + 1;
        //If select means something {we are overriding the displayed range},
        if (select != null && select.length() > 0) {
        	// Only the first character of select counts, so "month" selects the same as "m"; an
        	// unknown letter keeps the request's range.
        	int selectIndex= SLICES.indexOf(select.charAt(0)); //The index of the range, within the SLICES array
        	if (selectIndex != -1) {
                //we only care if the select relates to an actual range. If one does, set the displayed 
        		//range to that of one from the select; and the range size to 1.
        		rangeUnit = SLICE_MATCH.get(selectIndex);
        		// An explicit slice always shows as a single unit, so no multi-slice option is
        		// added.
        		rangeSize = 1;
        	}
        }
        //A range of several slices gets an extra selected option after its unit, reading "rangeSize units".

        HtmlUtil.writeBeginSelect(out, name, attributes);
        // Unit 15, the "a" slice, never gets a count option.
        if (rangeSize > 1 && rangeUnit != 15) {
        	for (int i = 0; i < 6; i++) {
        		HtmlUtil.writeOption(out, slice_names[i], SLICE_RS.get(i),false);	
        		// For example a week range with a focus slice plus 2 on each side gives rangeSize
        		// 5, and an option "5 weeks" with an empty value is selected right after the week
        		// option.
        		if (rangeUnit == SLICE_MATCH.get(i))
        			HtmlUtil.writeOption(out, makeSpecialSlice(getLocalePluralSliceNames_()[i], rangeSize, sizeSmall), "", true);
        	}
        } else {
            for (int i = 0; i < 6; i++) {
            	HtmlUtil.writeOption(out, slice_names[i], 
            			             SLICE_RS.get(i),
            			             (rangeUnit == SLICE_MATCH.get(i)));
            }	
        }
        HtmlUtil.writeEndSelect(out);
    }
    
    /**
     * Prefixes the slice description with the number of slices.
     */
    public final String makeSpecialSlice(String descr, int dayWeekBits, boolean sizeSmall) {
    	// The small style omits the space, so 3 and "d" give "3d" rather than "3 d".
    	return (sizeSmall) ? dayWeekBits + descr : dayWeekBits + " " + descr;
    }

}
