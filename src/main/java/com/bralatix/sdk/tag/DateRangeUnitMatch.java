package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Boolean tag comparing the focus date range unit with a unit fixed at construction.
 */
public class DateRangeUnitMatch extends BooleanTag {
    // "daterange"
    public static final String PROP_DATERANGE = "daterange";
    /**
     * "match" the daterange unit (e.g. month) or use "none" to return true if the daterange is a
     * slice.
     */
    public static final String PROP_MATCH = "match";

    // range unit code to match, loaded from the configuration
    private final int match;

    public static final String MATCH_NONE = "none";

    /**
     * Maps unit names to the codes 10 to 15, or 0 for "none"; names are case-sensitive.
     */
    protected final static int loadMatchUnit(Configuration config) {
        String unitName = getRequiredNonBlankProperty(config, PROP_MATCH);
        int match;
        // These codes must match the ones decoded in DateRangeUnitName.getUnitName.
        switch (unitName) {
            case "day":
                match = 10;
                break;
            case "week":
                match = 11;
                break;
            case "month":
                match = 12;
                break;
            case "quarter":
                match = 13;
                break;
            case "year":
                match = 14;
                break;
            case "all":
                match = 15;
                break;
            case MATCH_NONE:
                match = 0;
                break;
            // An unknown name fails at configuration time, not while evaluating.
            default:
                throw new ConfigurationException(
                        "Unrecognized date range unit name '" + unitName + "'.");
        }
        return match;
    }


    private final DateRangeProvider dateRangeProvider;

    public DateRangeUnitMatch(Configuration info) {
        super(info);
        this.match = loadMatchUnit(info);
        // The range provider is fixed to the focus range when the tag is created.
        this.dateRangeProvider = FocusRangeProvider.getInstance();
    }

    /**
     * True if the unit of the focus date range matches the configured unit.
     */
    public final boolean isTrue(Scope scope) {
        // A "none" match compares with code 0, which matches a slice range only if that range
        // reports unit 0.
        return (dateRangeProvider.getDateRange(scope).getRangeUnit() == match) ? true : false;
    }

}
