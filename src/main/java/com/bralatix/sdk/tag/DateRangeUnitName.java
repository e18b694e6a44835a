package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the focus date range unit name, or "entry" for single and xrefs views in navigation mode.
 */
public class DateRangeUnitName extends Tag {
    /**
     * "date" or "navigation" that is used for using the daterange unit to make the sentence versus
     * a local reference. The former might be "you are viewing one year" and the latter would be
     * "you are viewing one entry". Use navigation for entries and xref pages.
     */
    public static final String ATTR_TYPE = "type";

    // "date" or "navigation" (default is empty)
    public static final String TYPE_DATE = "date";
    public static final String TYPE_NAV = "navigation";

    public static final String TAGNAME_NAV = "daterange.focus.unit.name.navigation";

    /**
     * Inverse of DateRangeUnitMatch.loadMatchUnit; any code outside 10 to 15 prints "slice".
     */
    protected final static String getUnitName(int rangeUnit) {
        switch (rangeUnit) {

            case 10:
                return "day";
            case 11:
                return "week";
            case 12:
                return "month";
            case 13:
                return "quarter";
            case 14:
                return "year";
            case 15:
                return "all";
            default:
                return "slice";
        }
    }

    public DateRangeUnitName(Configuration info) {
        super(info);
    }

    /**
     * Prints the unit name of the focus date range, or "entry" for single and xrefs views in
     * navigation mode.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        String type = getAttributeValue(ATTR_TYPE, scope, "");
        // A tag configured under the navigation name always uses navigation mode, whatever its
        // "type" attribute says.
        if (getConfiguration().getName().toLowerCase().contains(TAGNAME_NAV)) {
            type = TYPE_NAV;
        }

        String name = getUnitName(FocusRangeProvider.getInstance().getDateRange(scope).getRangeUnit());
        // Only navigation mode checks the view type; "date" or empty prints the unit name
        // unchanged.
        if (TYPE_NAV.equalsIgnoreCase(type)) {
            String viewtype = scope.getContext().getFormParser().getViewType();
            if ("single".equals(viewtype)
                    || "xrefs".equals(viewtype)) {
                name = "entry";
            }
        }

        out.print(name);

    }

}
