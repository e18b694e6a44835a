package com.bralatix.sdk.sdl.tag.html;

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
 * Popup slice selector.
 *
 * <p>
 * Generates an option list which allows the user to pick the slice.
 * The selected option is determined by the slice specified in the current
 * journal request, or by the select attribute.
 * <p>
 * The option names are terse or full depending on the size attribute,
 * either "small" or "large". The default size is "large".
 * <p>
 * When the focus range spans more than one time unit (and the unit is not
 * "all"), none of the slice options is selected. Instead an extra selected
 * option with an empty value follows the matching slice; it shows the
 * number of units together with the plural unit name.
 */
public final class SelectSlice extends Tag
    {
    /**
     * Name of the form element instance.
     */
    public static final String ATTR_NAME = "name";

    /**
     * The size of the slice names, either small or large.
     */
    public static final String ATTR_SIZE = "size";

    /**
     * The slice to select instead of the one of the current focus range.
     * Must start with one of [dwmqya]; the slice size is then taken as one.
     * It defaults to the current view slice.
     */
    public static final String ATTR_SELECT = "select";

    /**
     * Arbitrary strings to be placed inside the select tag.
     */
    public static final String ATTR_ATTRIBUTES = "attributes";

    /**
     * Values of the size attribute; any value other than "small" gives the large names, so "large"
     * is only the documented default.
     */
    public static final String SIZE_SMALL = "small";
    public static final String SIZE_LARGE = "large";

    /**
     * Option values in display order; index ii here matches index ii of SLICE_MATCH and of each
     * localized name array.
     */
    private static final String[] SLICE_SMALL =
        {
        "d", "w", "m", "q", "y", "a"
        };

    public static final List<String> SLICE_RS =
                                     Arrays.asList(SLICE_SMALL);

    /**
     * Range units matching the entries of SLICE_RS.
     */
    public static final List<Integer> SLICE_MATCH =
        Arrays.asList(10, 11, 12, 13, 14, 15);

    /**
     * Same letters as SLICE_SMALL; the select attribute is matched by its first character against
     * this string, so "week" picks index 1.
     */
    public static final String SLICES = "dwmqya";

    /**
     * Per-locale caches of the translated names, filled on first use. Two threads may both build
     * the same array; the last put wins and both arrays hold equal strings.
     */
    private static Map<TractionLocale, String[]> i18n_slice_large_arrays =
            Collections.synchronizedMap(new HashMap<>());
    private static Map<TractionLocale, String[]> i18n_slice_small_arrays =
            Collections.synchronizedMap(new HashMap<>());
    private static Map<TractionLocale, String[]> i18n_slice_plural_arrays =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * Returns a copy so callers cannot alter the cached array shared by every request in the
     * locale.
     */
    public static final String[] getLocaleLargeSliceNames() {
            return Arrays.copyOf(getLocaleLargeSliceNames_(), 6);
    }
    public static final String[] getLocaleSmallSliceNames() {
            return Arrays.copyOf(getLocaleSmallSliceNames_(), 6);
    }
    public static final String[] getLocalePluralSliceNames() {
            return Arrays.copyOf(getLocalePluralSliceNames_(), 6);
    }
    private static final String[] getLocaleLargeSliceNames_() {
    	// The locale is read twice, for the lookup and for the put; both reads are expected to
    	// give the same locale within one request.
    	String[] cur = (String[])i18n_slice_large_arrays.get(i18n.getLocale());
    	if(null == cur) {
    		cur = new String[] {
    				i18n.core("slice_day"),
    				i18n.core("slice_week"),
    				i18n.core("slice_month"),
    				i18n.core("slice_quarter"),
    				i18n.core("slice_year"),
    				i18n.core("slice_all")
    				};
		i18n_slice_large_arrays.put(i18n.getLocale(), cur);
    	}
    		
    	return cur;
    }
    
    private static final String[] getLocaleSmallSliceNames_() {
    	String[] cur = (String[])i18n_slice_small_arrays.get(i18n.getLocale());
    	if(null == cur) {
     		cur = new String[] {
    				i18n.core("slice_day_small"),
    				i18n.core("slice_week_small"),
    				i18n.core("slice_month_small"),
    				i18n.core("slice_quarter_small"),
    				i18n.core("slice_year_small"),
    				i18n.core("slice_all_small")
    				};
		i18n_slice_small_arrays.put(i18n.getLocale(), cur);
    	}
    		
    	return cur;
    }
    private static final String[] getLocalePluralSliceNames_() {
        	String[] cur = (String[])i18n_slice_plural_arrays.get(i18n.getLocale());
        	if(null == cur) {
        		cur = new String[] {
        				i18n.core("slice_day_plural"),
        				i18n.core("slice_week_plural"),
        				i18n.core("slice_month_plural"),
        				i18n.core("slice_quarter_plural"),
        				i18n.core("slice_year_plural"),
        				i18n.core("slice_all_plural")
        				};
    		i18n_slice_plural_arrays.put(i18n.getLocale(), cur);
        	}
        		
    	return cur;
    }


    @Override
    public final void eval(
        Scope scope,
        PrintWriter output)
            throws IOException
        {
        // Defaults to "rs" as the form element name, as the other selectors in this package do.
        String name = getAttributeValue(SelectSlice.ATTR_NAME, scope, "rs");
        String size = getAttributeValue(
            SelectSlice.ATTR_SIZE,
            scope,
            SelectSlice.SIZE_LARGE);
        String select =
            getAttributeValue(SelectSlice.ATTR_SELECT, scope, null);

        String attributes =
            getAttributeValue(
                SelectSlice.ATTR_ATTRIBUTES,
                scope,
                "");

        boolean small = SelectSlice.SIZE_SMALL.equals(size);


        // Range unit of the focus range or of the select attribute; compared with SLICE_MATCH.
        int sel;
        // Number of units covered: both extends plus the unit itself, so a range extended 2
        // forward and 1 back gives 2 + 1 + 1 = 4.
        int sel_slice;
        
        // These translated at evaluation time.
        String[] i18n_slices = small ? getLocaleSmallSliceNames_() :
                                       getLocaleLargeSliceNames_();

        DateRange fr = scope.getCurrentJournalRequest().getFocusRange();

        sel = fr.getRangeUnit();
        sel_slice = fr.getForwardExtend() + fr.getBackwardExtend() + 1;

        // A select attribute overrides the focus range and always means a single unit, so the
        // multi-unit option is never shown for it. An unknown first letter leaves the focus range
        // values in place.
        if (select != null && select.length() > 0)
            {
            int which = SelectSlice.SLICES.indexOf(select.charAt(0));
            if (which != -1)
                {
                sel = SelectSlice.SLICE_MATCH.get(which);
                sel_slice = 1;
                }
            }

        // Print the select button and value attribute
        HtmlUtil.printBeginSelect(output, name, attributes);

        // 15 is the range unit of the "all" slice
        if (sel_slice > 1 && sel != 15)
            {
            // Expanded slice: add the multi-unit option after its unit
            for (int ii = 0; ii < 6; ++ii)
                {
                // In this branch no slice option is selected; the extra option below carries the
                // selection.
                HtmlUtil.printOption(
                    output,
                    i18n_slices[ii],
                    SelectSlice.SLICE_RS.get(ii),
                    false); // never selected

                
                // The extra option goes right after the slice whose unit matches. Its empty value
                // leaves the current range unchanged when the form is submitted; with 4 weeks and
                // large size the text is "4 " followed by the plural week name.
                if (sel == SelectSlice.SLICE_MATCH.get(ii))
                    {
                    String plural = makeSpecialSlice(
                        getLocalePluralSliceNames_()[ii], sel_slice, small);
                    
                    HtmlUtil.printOption(output, plural, "", true);
                    }
                }
            }
        else
            {
            // Single unit, or the "all" slice: exactly the option whose unit equals sel is
            // selected, or none if sel matches no entry.
            for (int ii = 0; ii < 6; ++ii)
                {
                HtmlUtil.printOption(
                    output,
                    i18n_slices[ii],
                    SelectSlice.SLICE_RS.get(ii),
                    sel == SelectSlice.SLICE_MATCH.get(ii));

                }
            }

        HtmlUtil.printEndSelect(output);
        }

    /**
     * Makes the option string of the size and the unit, with a space
     * in between or not, depending on small.
     */
    public final String makeSpecialSlice(
        String unit,
        int size,
        boolean small)
        {
        String ret;
        if (small)
            {
            // Small names are terse, so no space: 4 and a small unit name give "4" followed
            // directly by that name.
            ret = size + unit;
            }
        else
            {
            ret = size + " " + unit;
            }

        return ret;
        }
    }
