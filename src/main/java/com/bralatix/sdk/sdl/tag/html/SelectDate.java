/*
 * Renders three select lists, for month, day and year, named by appending a, b and c to the name
 * attribute, with the current request's focus date preselected. get2CharYears supplies the year
 * options, from the journal's first entry year to the current year plus NUM_FUTURE_YEARS.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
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

public final class SelectDate extends Tag {

	public static final String ATTR_NAME = "name";
	public static final String ATTR_ATTRIBUTES = "attributes";

    public static final int NUM_FUTURE_YEARS = 0;

    public SelectDate(Configuration config) {
        super(config);
    }
    
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
    	String name = getAttributeValue(ATTR_NAME, scope, "rs");
    	String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");

    	GregorianCalendar c = DateFormats.getGregorianCalendar();
	    c.setTime(scope.getCurrentJournalRequest().getFocusRange().getFocusDate());

	    // Calendar.MONTH is zero-based, which matches the indexes of the month arrays below. A
	    // focus date in March gives m = 2 and selects "Mar".
	    int m = c.get(Calendar.MONTH);
	    int d = c.get(Calendar.DATE);
	    int y = c.get(Calendar.YEAR);

	    // month (text is localized; value is the US short month name)
	    
	    HtmlUtil.printBeginSelect(out,name+"a",attributes);
	    DateFormatSymbols dfs = new DateFormatSymbols(new Locale(i18n.core("core_locale")));  
	    String[] mon = dfs.getShortMonths();
	    DateFormatSymbols dfsUS = new DateFormatSymbols(Locale.US);
	    String[] monvals = dfsUS.getShortMonths();

	    for (int i=0; i<12; i++) {
	    	// The option text is the month name in the core_locale locale, but the value is always
	    	// the US short name, so the submitted value doesn't depend on the display language.
	    	HtmlUtil.printOption(out, mon[i],monvals[i],(m==i));
	    }
	    
	    HtmlUtil.printEndSelect(out);
	
	    // day
	    
	    HtmlUtil.printBeginSelect(out,name+"b",attributes);
	    
	    for (int i=1; i<=31; i++) {
	    	HtmlUtil.printOption(out, String.valueOf(i),(i==d));
	    }
	    
	    HtmlUtil.printEndSelect(out);
	    
	    // year

	    HtmlUtil.printBeginSelect(out,name+"c",attributes);
	    String[] yrs = get2CharYears (scope.getContext());

	    for (String yr : yrs) {
	    	// Each year value carries a leading comma, as in ",2021", while the text is "2021".
	    	// The selection compares the focus year with the text.
	    	HtmlUtil.printOption(out, yr, "," + yr, (String.valueOf(y).equals(yr)));
	    }
	    
	    HtmlUtil.printEndSelect(out);
	}
    
    public static String[] get2CharYears (Context context) {
		Calendar c = DateFormats.getGregorianCalendar();
	    // curyear is read before the setTime below because that call moves the same calendar to
	    // the first entry date.
	    int curyear = c.get(Calendar.YEAR);
	    c.setTime(context.getJournal().getFirstEntryDate());
	    int start = c.get(Calendar.YEAR);
	    int stop = curyear + NUM_FUTURE_YEARS;
	    // Both ends are inclusive. A first entry in 2019 with a current year of 2021 gives stop -
	    // start + 1 = 3 entries, "2019" through "2021".
	    String[] ret = new String[stop - start + 1];
	    for (int i = start; i <= stop; i++) {
	        ret[i - start] = String.valueOf(i);
	    }

	    return ret;
    }    
}
