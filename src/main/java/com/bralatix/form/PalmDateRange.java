package com.bralatix.form;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.util.DateFormats;

import java.util.Calendar;
import java.util.Date;

/**
 * the PalmDateRange class implements the DateRange interface by treating its palm querystring parts as a range
 * slice+focus, because palm DateRanges are never explicit.
 */
@Deprecated
public class PalmDateRange extends DateRange 
{
	private int rangeUnit = -1;
	private Date focusDate;
	private Date[] range;

	/**
	 * @param pslice single-character slice string: "d", "w", "m", "q", "y" or "a";
	 * anything else means a week.
	 */
	public PalmDateRange(String pmonth, String pday, String pyear, String pslice) 
	{
		// Same unit numbers as ModernDateRange.parseRangeUnit, 10 for day up to 15 for all. A null
		// or unknown slice means week (11).
		if("d".equals(pslice)) {
			rangeUnit = 10;
		} else if("w".equals(pslice)) {
			rangeUnit = 11;
		} else if("m".equals(pslice)) {
			rangeUnit = 12;
		} else if("q".equals(pslice)) {
			rangeUnit = 13;
		} else if("y".equals(pslice)) {
			rangeUnit = 14;
		} else if("a".equals(pslice)) {
			rangeUnit = 15;
		} else {
			// default to weekly
			rangeUnit = 11;
		}
		range = new Date[2];
		// if a date was given, set focusDate with that date's numbers; otherwise, use the NOW date
		if(pmonth != null && pday != null && pyear != null) {
			// Integer.valueOf throws NumberFormatException on a non-numeric part. The month goes
			// to Calendar.MONTH as given, and that field counts from 0.
			int m = Integer.valueOf(pmonth);
			int d = Integer.valueOf(pday);
			int y = Integer.valueOf(pyear);
			Calendar c = DateFormats.getGregorianCalendar();
			// Only month, day and year are set, so the time of day comes from the calendar as
			// returned.
			c.set(Calendar.MONTH, m);
			c.set(Calendar.DAY_OF_MONTH, d);
			c.set(Calendar.YEAR, y);
			focusDate = c.getTime();
		} else {
			focusDate = new Date();
		}
		// Unlike ModernDateRange, range is always filled here, so begin and end dates are always
		// available.
		StandardDateRange.determineRange(focusDate, rangeUnit, 0, 0, range);
	}


	// GET METHODS:
	@Override
	public int getRangeUnit() {
		return rangeUnit;
	}

	@Override
	public Date getFocusDate() {
		return focusDate;
	}

	@Override
	public Date getBeginDate() {
		return range[0];
	}

	@Override
	public Date getEndDate() {
		return range[1];
	}
    
    @Override
    public int getForwardExtend() {
        return 0;
    }
    @Override
    public int getBackwardExtend() {
        return 0;
    }
    
    @Override
    public boolean hasTime() {
        return false;
    }


}
