/*
 * Decides whether the unit of the focus date range equals the unit named by the "match"
 * configuration property. The name becomes a numeric code on the first call and is cached in a
 * field, and the provider is also set up lazily, so later calls reuse both.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * Tests if one of the DateRange units matches the given "match"
 * property. The DateRange can be chosen with the "daterange" property. The
 * unit of the DateRange must match the value of "match" to return a true
 * value.
 */
public class DateRangeUnitMatch extends BooleanTag {
    public DateRangeUnitMatch(Configuration config) {
        super(config);
    }


    public static final String PROP_DATERANGE = "daterange";
    
    public static final String PROP_MATCH = "match";

    public static final String DATERANGE_FOCUS = "focus";
    
    public static final String MATCH_ALL = "all";
    
    public static final String MATCH_YEAR = "year";
    
    public static final String MATCH_QUARTER = "quarter";
    
    public static final String MATCH_MONTH = "month";
    
    public static final String MATCH_WEEK = "week";
    
    public static final String MATCH_DAY = "day";
    
    public static final String MATCH_NONE = "none";
    
    /**
     * Cached unit code; -1 means not yet resolved from configuration.
     */
    private int match = -1;
    
    private DateRangeProvider daterange = null;
    
    /**
     * @see BooleanTag#isTrue(Scope)
     */
    public boolean isTrue(Scope scope) {
        // Resolved once, from the configuration rather than a tag attribute: all, year, quarter,
        // month, week and day map to 15 down to 10, and anything else, including the default
        // "none", maps to 0. For example match=month caches 12.
        if (this.match == -1) {
            String matchName = SimpleProperties.loadString(
                getConfiguration(), PROP_MATCH, MATCH_NONE);
            if (MATCH_ALL.equals(matchName)) {
                this.match = 15;
            } else if (MATCH_YEAR.equals(matchName)) {
                this.match = 14;
            } else if (MATCH_QUARTER.equals(matchName)) {
                this.match = 13;
            } else if (MATCH_MONTH.equals(matchName)) {
                this.match = 12;
            } else if (MATCH_WEEK.equals(matchName)) {
                this.match = 11;
            } else if (MATCH_DAY.equals(matchName)) {
                this.match = 10;
            } else {
                this.match = 0;
            }
        }
        // This is the only assignment, so the provider is always the focus provider; the daterange
        // property is checked during validation but not read.
        if (daterange == null) {
            this.daterange = FocusRangeProvider.getInstance();
        }
        // True only when the range's unit code equals the cached code exactly.
        return (this.daterange.getDateRange(scope).getRangeUnit() == this.match);
    }
    
    /**
     * Validates the properties as strings.
     *
     * @see Tag#validateConfiguration(Configuration, PrintWriter)
     */
    public boolean validateConfiguration(
            Configuration config, PrintWriter errorStream) {
        // Returns true when a required property is missing, after printing one message per missing
        // property.
        boolean ret = false;
        if (config.getProperty(PROP_DATERANGE) == null) {
            errorStream.println("Required daterange property is missing!");
            ret = true;
        }
        if (config.getProperty(PROP_MATCH) == null) {
            errorStream.println("Required match property is missing!");
            ret = true;
        }
        return ret;
    }
}
