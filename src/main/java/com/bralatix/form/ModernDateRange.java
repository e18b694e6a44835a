package com.bralatix.form;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.util.DateFormats;

import java.util.Calendar;
import java.util.Date;

/**
 * the ModernDateRange class implements the DateRange interface by treating its formfields as a range
 * slice, because modern DateRanges are never explicit.
 */
@Deprecated
public class ModernDateRange extends DateRange {

	private int rangeUnit = -1;
	private Date focusDate;
	private Date[] range;
	private boolean time = false;
	
	public ModernDateRange(String sdate, String slice) 
	{
		rangeUnit = parseRangeUnit(slice);
		// A unit of 0 means the slice was missing or unknown, and range then stays null. Callers
		// must check getRangeUnit for 0 before asking for dates, as
		// ModernHeaderParser.parseFocusRange does.
		if(rangeUnit != 0) {
			range = new Date[2];
			Calendar cal = DateFormats.getGregorianCalendar();
			ParsedDateValue parsedFocusDate = StandardDateRange.parseFocusDate(sdate, cal);
			focusDate = parsedFocusDate.getDate();
			time = parsedFocusDate.hasTime();
			StandardDateRange.determineRange(cal, rangeUnit, 0, 0, range);
		}
	}


	/**
	 * returns the range unit for the given slice name, or 0 if the slice is not recognized.
	 */
	public int parseRangeUnit(String slice) {
		// Units run from 10 for day to 15 for all, the same numbering PalmDateRange uses. A null
		// or unknown slice gives 0.
		int ret = 0;
		if("day".equals(slice)) {
			ret = 10;
		} else if("week".equals(slice)) {
			ret = 11;
		} else if("month".equals(slice)) {
			ret = 12;
		} else if("quarter".equals(slice)) {
			ret = 13;
		} else if("year".equals(slice)) {
			ret = 14;
		} else if("all".equals(slice)) {
			ret = 15;
		}
		return ret;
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
		return time;
	}

}
