/*
 * Loops over the months of the year chosen by an enclosing ArchiveYears loop, newest month first,
 * and evaluates its children once per month. For each month it publishes a zero-padded month
 * number and calendar.month.* properties (names, week and day counts, and whether the month lies
 * wholly inside the current focus range), and it sets the CalendarMonth calendar. With the
 * setslice attribute true, children also see a journal request focused on that month, and the
 * original request is put back before the next month is processed.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.view.tag.calendar.CalendarMonth;
import com.bralatix.sdk.view.tag.calendar.CalendarUtilMonthName;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ArchiveMonths extends LoopTag {

    public static final String VAR_CURRENT_MONTH = "archivemonth.current";
    /**
     * Month numbers are one-based and in descending order; eval takes a tail of this array to list
     * only months up to the present one.
     */
    public static final int[] ALL_MONTHS = new int[]{12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};

    public ArchiveMonths(Configuration config) {
        super(config);
    }

    public void eval(Scope scope, PrintWriter out) throws IOException {
        Integer currentYearObj = (Integer) scope.getVariable(ArchiveYears.VAR_CURRENT_YEAR);
        // Without a year from ArchiveYears nothing is printed, not even the none output.
        if (currentYearObj == null) {
            return;
        }
        int currentYear = currentYearObj.intValue();

        int[] months;
        GregorianCalendar calendar = DateFormats.getGregorianCalendar();
        // When the selected year equals the calendar's year, only months up to the calendar's
        // month are listed: with Calendar.MONTH 4, currentMonthNum is 5, and indices 7 to 11 give
        // 5, 4, 3, 2, 1.
        if (calendar.get(Calendar.YEAR) == currentYear) {
            int currentMonthNum = calendar.get(Calendar.MONTH) + 1;
            months = new int[currentMonthNum];
            int j = 0;
            for (int i = ALL_MONTHS.length - currentMonthNum; i < ALL_MONTHS.length; i++) {
                months[j] = ALL_MONTHS[i];
                j++;
            }
        } else {
            months = ALL_MONTHS;
        }

        boolean setslice = NativeTypeConversion.string2boolean(getAttributeValue("setslice", scope), false);

        Scope loopScope = scope.create(this);
        CJournalRequest originalRequest = loopScope.getCurrentJournalRequest();
        int max = getMaxAttribute(scope);
        int loopCounter = 0;
        for (int i = getSkipAttribute(scope); i < months.length; i++) {
            // Pads single-digit months, so 3 becomes "03" while 11 stays "11".
            String monthStr = months[i] < 10 ? "0" + months[i] : String.valueOf(months[i]);

            if (!shouldContinueLoop(loopCounter++, ((i + 1) < months.length), loopScope, max)) {
                break;
            }
            loopScope.setVariable(VAR_CURRENT_MONTH, monthStr);

            if (setslice) {
                // applyMonth replaces the current request when setslice is on and reads the focus
                // range for its selected flag, so the original is restored first; otherwise each
                // month would be checked against the previous month's slice.
                loopScope.setCurrentJournalRequest(originalRequest);
            }
            applyMonth(loopScope, currentYear, months[i], setslice);
            evalChildren(loopScope, out);
        }

        evalNones(loopCounter, loopScope, out);
    }

    private void applyMonth(Scope scope, int year, int month, boolean setslice) {
        GregorianCalendar calendar = DateFormats.getGregorianCalendar();

        // The month is one-based here while Calendar.MONTH is zero-based, hence the minus one for
        // both the calendar and the name lookups.
        int javaDateMonth = month - 1;
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, javaDateMonth);
        calendar.set(Calendar.DAY_OF_MONTH, 1);


        SimpleProperties.saveInt(scope, "calendar.month.year", calendar.get(Calendar.YEAR));
        SimpleProperties.saveInt(scope, "calendar.month.number", calendar.get(Calendar.MONTH) + 1);
        SimpleProperties.saveString(scope, "calendar.month.name", CalendarUtilMonthName.getMonthName(javaDateMonth, i18n.getLocale().getLocale()));
        SimpleProperties.saveString(scope, "calendar.month.name.rs", CalendarUtilMonthName.getMonthName(javaDateMonth, Locale.US));

        try {
            // Short names are the first three characters unless the locale flag says names cannot
            // be abbreviated; a name shorter than three characters throws, and the catch falls
            // back to the full name.
            if (i18n.core("locale_can_abbreviate_monthnames").equals("false")) {
                SimpleProperties.saveString(scope, "calendar.month.shortname", CalendarUtilMonthName.getMonthName(javaDateMonth, i18n.getLocale().getLocale()));
            } else {               
                SimpleProperties.saveString(scope, "calendar.month.shortname", CalendarUtilMonthName.getMonthName(javaDateMonth, i18n.getLocale().getLocale()).substring(0, 3));
            }
        } catch (StringIndexOutOfBoundsException sioobe) {
            SimpleProperties.saveString(scope, "calendar.month.shortname", CalendarUtilMonthName.getMonthName(javaDateMonth, i18n.getLocale().getLocale()));
        }
        try {
            SimpleProperties.saveString(scope, "calendar.month.shortname.rs", CalendarUtilMonthName.getMonthName(javaDateMonth, Locale.US).substring(0, 3));
        } catch (StringIndexOutOfBoundsException sioobe) {
            SimpleProperties.saveString(scope, "calendar.month.shortname.rs", CalendarUtilMonthName.getMonthName(javaDateMonth, Locale.US));
        }
        SimpleProperties.saveInt(scope, "calendar.month.week.count", calendar.getActualMaximum(Calendar.WEEK_OF_MONTH));
        int maxDaysInMonth = calendar.getActualMaximum(Calendar.DATE);
        SimpleProperties.saveInt(scope, "calendar.month.day.count", maxDaysInMonth);

        // we are selected only if all the days in the month is inside our date slice...
        DateRange slice = scope.getCurrentJournalRequest().getFocusRange();
        boolean firstDayInSlice = slice.includes(calendar.getTime());
        // Moves to the month's last day, for example 28 or 29 for February depending on the year.
        calendar.set(Calendar.DATE, maxDaysInMonth);
        boolean lastDayInSlice = slice.includes(calendar.getTime());
        SimpleProperties.saveBoolean(scope, "calendar.month.selected",
                firstDayInSlice && lastDayInSlice);

        // make sure we are at the beginning of the month
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        CalendarMonth.setCurrentCalendar(scope, calendar);


        if (setslice) {
            JournalRequest jreq = scope.getContext().getTractionView().getMainJournalRequest().copy();
            // The new request is a copy of the view's main request, not of the current one,
            // focused from the month's first day at midnight.
            jreq.setFocusRange(new StandardDateRange(calendar.getTime(), 12));
            scope.setCurrentJournalRequest(jreq);
        }
    }
}
