/*
 * Prints a short name for the unit of the focus date range, such as "week", using the same numeric
 * unit codes as DateRangeUnitMatch. In navigation mode, chosen by the type attribute or by the
 * tag's configured name, a form view type of single or xrefs prints "entry" instead.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Returns the English name of the current date units
 * being used on the page.
 */
public class DateRangeUnitName extends Tag {
    public DateRangeUnitName(Configuration config) {
        super(config);
    }


    public static final String PROP_DATERANGE = "daterange";

    public static final String DATERANGE_FOCUS = "focus";

    public static final String DATERANGE_PERSPECTIVE = "perspective";
    
    public static final String ATTR_TYPE = "type";

    public static final String TYPE_DATE = "date";

    public static final String TYPE_NAV = "navigation";
    
    public static final String TAGNAME_NAV = "daterange.focus.unit.name.navigation";

    private DateRangeProvider daterange = null;

    /**
     * Output the name of the current range unit.
     */
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // default to the focus range provider
        if (this.daterange == null) {
            // This is the only assignment, so the provider is always the focus range provider.
            this.daterange = FocusRangeProvider.getInstance();
        }
        
        String type = getAttributeValue(ATTR_TYPE, scope, null);

        // A configured name containing the navigation tag name, in any case, forces navigation
        // mode whatever the type attribute says.
        if (this.getConfiguration().getName().toLowerCase()
                .indexOf(TAGNAME_NAV) != -1) {
            type = TYPE_NAV;
        }
        
        String name = getUnitName(this.daterange.getDateRange(scope).getRangeUnit());
        // The type attribute is matched without regard to case.
        if (type != null && TYPE_NAV.equalsIgnoreCase(type)) {
            String viewtype = scope.getContext().getFormParser().getViewType();            
            if ("single".equals(viewtype) || "xrefs".equals(viewtype)) {
                name = "entry";
            }
        }
        out.print(name);
    }

    /**
     * Maps a range unit to its name.
     */
    private static final String getUnitName(int unit) {
        // Codes 10 to 15 run from day to all; any other code, such as 0, prints "slice".
        switch (unit) {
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

    /**
     * Validates the properties as strings.
     * 
     * @see Tag#validateConfiguration(Configuration, PrintWriter)
     */
    public boolean validateConfiguration(Configuration config,
            PrintWriter errorStream) {
        // Only the daterange property is required; returns true after printing a message when it
        // is missing.
        boolean ret = false;
        if (config.getProperty(PROP_DATERANGE) == null) {
            errorStream.println("Required daterange property is missing!");
            ret = true;
        }
        
        return ret;
    }
}
