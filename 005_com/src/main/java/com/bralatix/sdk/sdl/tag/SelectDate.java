package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DateFormats;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Emit HTML <select> elements for a date.
 */
public final class SelectDate extends Tag {
	public SelectDate(Configuration config) {
		super(config);
	}

    public static final String ATTR_NAME = "name";
    public static final String ATTR_ATTRIBUTES = "attributes";
    // How many years forward from the current year
    // the year selection comprises.
    public static final int NUM_FUTURE_YEARS = 0;

    /**
     * Emit the month, day and year selection lists.
     */
    public final void eval(final Scope scope, final PrintWriter out)
		throws IOException {
	String name = getAttributeValue(ATTR_NAME, scope, "rs");
	String attributes = getAttributeValue(ATTR_ATTRIBUTES, scope, "");

        // The calendar is seeded with the request's focus date, so the preselected month, day and
        // year follow the journal view rather than today.
        GregorianCalendar calendar = DateFormats.getGregorianCalendar();
        calendar.setTime(scope.getCurrentJournalRequest().getFocusRange().
                         getFocusDate());
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        int year = calendar.get(Calendar.YEAR);

        // The three lists share one base name with the suffixes 'a', 'b' and 'c', so a name of
        // "rs" yields fields "rsa", "rsb" and "rsc".
        HtmlUtil.writeBeginSelect(out, name + 'a', attributes);
        // Month names shown in the configured locale
        DateFormatSymbols dfs =
	    new DateFormatSymbols(new Locale
		    (i18n.core("core_locale")));
	String[] mon = dfs.getShortMonths();
        // Month values are always the US short month names
	DateFormatSymbols dfs_US = new DateFormatSymbols(Locale.US);
	String[] mon_us = dfs_US.getShortMonths();
        // Index i is the zero-based Calendar.MONTH value, so the option for January is selected
        // when month is 0.
        for (int i = 0; i < 12; i++)
            HtmlUtil.writeOption(out, mon[i], mon_us[i], month == i);
        HtmlUtil.writeEndSelect(out);

        HtmlUtil.writeBeginSelect(out, name + 'b', attributes);
        // All 31 days are listed for every month; no check is made against the length of the
        // selected month.
        for (int i = 1; i <= 31; i++)
            HtmlUtil.writeOption(out, String.valueOf(i), i == day);
        HtmlUtil.writeEndSelect(out);

        HtmlUtil.writeBeginSelect(out, name + 'c', attributes);
        final String[] yrs = get2CharYears(scope.getContext());
        for (int i = 0; i < yrs.length; i++)
            HtmlUtil.writeOption(out, yrs[i], "," + yrs[i], 
				 String.valueOf(year).equals(yrs[i]));
        HtmlUtil.writeEndSelect(out);
    }

    /**
     * Get the valid years for a journal.
     * The years range from the earliest
     * entry date in the journal to the
     * current year plus NUM_FUTURE_YEARS.
     *
     * @param context the context for the options
     */
    public static String[] get2CharYears(final Context context) {
	// The current year is read before setTime, which overwrites the calendar with the first entry
	// date.
	final Calendar calendar = DateFormats.getGregorianCalendar();
	final int curyear = calendar.get(Calendar.YEAR);

	calendar.setTime(context.getJournal().getFirstEntryDate());
	final int start = calendar.get(Calendar.YEAR);

	final int stop = curyear + NUM_FUTURE_YEARS;
	// The array covers start through stop inclusive, e.g. 2019 to 2024 gives six entries; a first
	// entry after the current year would make the length zero or negative.
	final String[] ret = new String[stop - start + 1];
	for (int i = start; i <= stop; i++) {
	    ret[i - start] = String.valueOf(i);
	}

	return ret;
    }
}
