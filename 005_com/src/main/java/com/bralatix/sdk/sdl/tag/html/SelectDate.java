package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Generate HTML for a selection pulldown for a date selector.
 */
public final class SelectDate extends Tag {
	
    public static final String ATTR_NAME = "name";
    public static final String ATTR_ATTRIBUTES = "attributes";
	
	/**
	 * Number of future years to provide in the year pulldown.
	 */
	public static final int NUM_FUTURE_YEARS = 0;
	
	/**
	 * Constructor.
	 */
	public SelectDate() {
	}

	/**
	 * Generate HTML for selection pulldowns for month, day and year.
	 */
	@Override
	public final void eval(Scope scope,PrintWriter out) throws IOException {
	    
		String name = getAttributeValue(ATTR_NAME,scope,"rs"); 
	    String attributes = getAttributeValue(ATTR_ATTRIBUTES,scope,""); 
        
		// get a date object for the current date range, and unpack it
		GregorianCalendar c = DateFormats.getGregorianCalendar();
       
		// The focus date of the current journal request picks the month, day and year to
		// preselect.
		c.setTime(scope.getCurrentJournalRequest().getFocusRange().getFocusDate());
		int m = c.get(Calendar.MONTH);
		int d = c.get(Calendar.DAY_OF_MONTH);
		int y = c.get(Calendar.YEAR);
		
		// pulldown menu for month
		HtmlUtil.printBeginSelect(out, name+"a", attributes);
        DateFormatSymbols dfs 
            = new DateFormatSymbols(new Locale(i18n.core("core_locale")));
        // Labels use the core locale, while values always use US short month names, so submitted
        // values do not depend on the locale.
        String[] mon = dfs.getShortMonths();
        DateFormatSymbols dfsUS = new DateFormatSymbols(Locale.US);
        String[] monvals = dfsUS.getShortMonths();
		for (int i=0; i<12; i++) {
			HtmlUtil.printOption(out, mon[i], monvals[i], (m == i));
		}
		HtmlUtil.printEndSelect(out);
		
		// pulldown menu for date
		HtmlUtil.printBeginSelect(out, name+"b", attributes);
		// Days 1 to 31 are listed for every month; the form does not restrict invalid dates such
		// as February 30.
		for (int i=1; i<= 31; i++) {
			HtmlUtil.printOption(out, String.valueOf(i), (i == d));
		}
		HtmlUtil.printEndSelect(out);
		
		// pulldown menu for year
		HtmlUtil.printBeginSelect(out, name+"c", attributes);
		String yrs[] = get2CharYears(scope.getContext());
		for (int i = 0; i<yrs.length; i++) {
			// The option value is prefixed with a comma, e.g. year 2020 submits ",2020".
			HtmlUtil.printOption(out, yrs[i], "," + yrs[i], String.valueOf(y).equals(yrs[i]));		
		}
        
		HtmlUtil.printEndSelect(out);
		
	}
	
    /**
     * Get an array of years from the year of the first entry in the
     * journal to the current year plus {@link #NUM_FUTURE_YEARS}.
     */
    public static String[] get2CharYears(Context context) {
        
        Calendar c = DateFormats.getGregorianCalendar();
        
        //current year plus NUM_FUTURE_YEARS included
        int curyear = c.get(Calendar.YEAR);
        
        // The first entry date overwrites the calendar, so the current year must be read before
        // this line.
        c.setTime(context.getJournal().getFirstEntryDate());
        int start = c.get(Calendar.YEAR);
        int stop = curyear + NUM_FUTURE_YEARS;
        
        // Years are inclusive: a first entry in 2018 with the current year 2021 gives four
        // entries, 2018 to 2021.
        String ret[] = new String[(stop - start) + 1];
        for (int i=start; i<=stop; i++) {
            ret[i-start] = String.valueOf(i);
        }
        
        return ret;
    }
    
}
