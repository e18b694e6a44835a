package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public class DateRangeUnitMatch extends BooleanTag {
	public static final String PROP_DATERANGE = "daterange";
	public static final String PROP_MATCH = "match";
	public static final String MATCH_NONE = "none";

	protected static final String getMatchUnitName(Configuration config) {
		return SimpleProperties.loadTrimmedOrEmpty(config, PROP_MATCH).toLowerCase();
	}
	protected static final int getMatchUnit(Configuration config) {
		return getMatchUnit(getMatchUnitName(config));
	}
	// maps a unit name to its range unit code; -1 for blank, 0 for "none" and unknown names
	protected static final int getMatchUnit(String matchUnitName) {
		if (StringUtils.isBlank(matchUnitName)) return -1;
		switch (matchUnitName) {
			case "day": return 10;
			case "week": return 11;
			case "month": return 12;
			case "quarter": return 13;
			case "year": return 14;
			case "all": return 15;
			default:
				return 0;
		}
	}

	/**
	 * Stays -1 until setConfiguration runs; the provider is also null until then, so isTrue must
	 * not be called before configuration.
	 */
	private volatile int match = -1;
	private volatile DateRangeProvider dateRangeProvider = null;

	@Override
	public final boolean isTrue(Scope scope) {
		// Compares the unit of the focus range with the configured code; for example match="month"
		// is true only when the focus range unit is 12.
		if (dateRangeProvider.getDateRange(scope).getRangeUnit() == match) {
			return true;
		} else {
			return false;
		}
		
	}

    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#validateConfiguration(com.bralatix.sdk.Configuration, java.io.PrintWriter)
     * check that the match property exists and is valid
     */
    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
    	// make sure the unit is specified
    	if (requireNonEmptyProperty(PROP_MATCH, config, errorStream)) return true;

    	// make sure the specified match is recognized
    	String matchUnitName = getMatchUnitName(config);
    	if (getMatchUnit(matchUnitName) <= 0 && !MATCH_NONE.equals(matchUnitName)) {
    		errorStream.println("'"+matchUnitName+"' is not a recognized value for the match property.");
    		return true;
    	}
		return false;
    }

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.Tag#setConfiguration(com.bralatix.sdk.Configuration)
	 * Read the match unit and set up the date range provider.
	 */
	@Override
	public void setConfiguration(Configuration config) {
		// The base configuration has to be set before the match unit is read.
		super.setConfiguration(config);
		match = getMatchUnit(config);
		// use the focus date range
		dateRangeProvider = FocusRangeProvider.getInstance();
	}
}
