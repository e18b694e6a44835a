package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * ArchiveMonths loops over the months of the year set by the enclosing
 * ArchiveYears tag.
 *
 * @sdltag !docgroup FormatTags
 * @sdltag.description
 * This tag contains the data to be shown in a table row when creating the brief
 * entries archive menu.
 *
 * The months are visited from December down to January. If the year is the
 * current one, only the months up to the current one show up.
 *
 * With setslice="true" the focus range of the current journal request is set
 * to the visited month.
 *
 * @ps scope: 	a new variable has been added to this scope:
 * 	    archivemonth.current:	the two-digit month number (from 01 to 12).
 */
public class ArchiveMonths extends LoopTag {

    public static final String VAR_CURRENT_MONTH = "archivemonth.current";
    public static final int[] ALL_MONTHS = { 12, 11, 10, 9, 8, 7, 6, 5, 4, 3,
            2, 1 };

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        Integer currentYearI = ((Integer) scope.getVariable(ArchiveYears.VAR_CURRENT_YEAR));
        if (currentYearI != null) {
            int currentYear = currentYearI.intValue();

            // computes the month list
            GregorianCalendar c = DateFormats.getGregorianCalendar();
            int thisYear = c.get(Calendar.YEAR);
            int[] months;
            if (thisYear == currentYear) {
                // the years coincides with the current year

                int thisMonth = c.get(Calendar.MONTH) + 1;
                months = new int[thisMonth];
                for (int i = ALL_MONTHS.length - thisMonth, j = 0; i < ALL_MONTHS.length; i++, j++) {
                    months[j] = ALL_MONTHS[i];
                }
            } else {
                months = ALL_MONTHS;
            }

            boolean setslice = NativeTypeConversion.string2boolean(
                    getAttributeValue("setslice", scope), false);
            Scope s = scope.create(this);
            CJournalRequest originalRequest = s.getCurrentJournalRequest();
            int max = getMaxAttribute(scope);
            int skip = getSkipAttribute(scope);
            int loopcounter = 0;
            for (int i = skip; i < months.length; i++) {
                // the dates for the current month are computed and put into
                // the scope
                String monthStr = (months[i] < 10 ? "0" + months[i] : String
                        .valueOf(months[i]));
                // Check which type of loop we are.
                // Don't continue if we would exceed the loop length.
                if (!shouldContinueLoop(loopcounter++, i + 1 < months.length,
                        s, max)) {
                    break;
                }
                // applying the month variable
                s.setVariable(VAR_CURRENT_MONTH, monthStr);

                // apply the current month to enclosing scope
                if (setslice) {
                    s.setCurrentJournalRequest(originalRequest);
                }
                applyMonth(s, currentYear, months[i], setslice);

                evalChildren(s, out);

            }
            evalNones(loopcounter, s, out);
        }
    }

    /**
     * Just put the essential information of the given month in the current
     * scope thanks to the class SimpleProperties
     *
     * @param scope
     * @param year
     *            the number of the year
     * @param month
     *            the number of the month, [1-12]
     * @param setslice
     *            whether the focus range is set to the given month
     */
    private void applyMonth(Scope scope, int year, int month, boolean setslice) {
        GregorianCalendar c = DateFormats.getGregorianCalendar();
        month -= 1;
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DATE, 1);
        SimpleProperties.saveInt(scope, "calendar.month.year",
                c.get(Calendar.YEAR));
        SimpleProperties.saveInt(scope, "calendar.month.number",
                c.get(Calendar.MONTH) + 1);
        SimpleProperties.saveString(scope, "calendar.month.name",
                CalendarUtilMonthName.getMonthName(month, i18n.getLocale()
                .getLocale()));
        SimpleProperties.saveString(scope, "calendar.month.name.rs",
                CalendarUtilMonthName.getMonthName(month, Locale.US));

        if (i18n.core("locale_can_abbreviate_monthnames").equals("false")) {

            SimpleProperties.saveString(scope, "calendar.month.shortname",
                    CalendarUtilMonthName.getMonthName(month, i18n.getLocale()
                    .getLocale()));

        } else {
            try {
                SimpleProperties.saveString(scope,
                        "calendar.month.shortname",
                        CalendarUtilMonthName.getMonthName(month,
                                i18n.getLocale().getLocale()).substring(0, 3));
            } catch (StringIndexOutOfBoundsException sioobe) {
                SimpleProperties.saveString(scope,
                        "calendar.month.shortname",
                        CalendarUtilMonthName.getMonthName(month,
                                i18n.getLocale().getLocale()));
            }
        }

        try {
            SimpleProperties.saveString(scope,
                    "calendar.month.shortname.rs",
                    CalendarUtilMonthName.getMonthName(month, Locale.US)
                    .substring(0, 3));
        } catch (StringIndexOutOfBoundsException sioobe) {
            SimpleProperties.saveString(scope, "calendar.month.shortname.rs",
                    CalendarUtilMonthName.getMonthName(month, Locale.US));
        }
        SimpleProperties.saveInt(scope, "calendar.month.week.count", c
                .getActualMaximum(Calendar.WEEK_OF_MONTH));
        int maxDaysInMonth = c.getActualMaximum(Calendar.DATE);
        SimpleProperties.saveInt(scope, "calendar.month.day.count",
                maxDaysInMonth);

        // check whether the current month is covered by the current
        // calendar slice or not.

        // extract the current calendar slice dates
        DateRange slice = scope.getCurrentJournalRequest().getFocusRange();

        // check whether the current month first day is into the
        // calendar slice
        boolean firstDayInSlice = slice.includes(c.getTime());

        // check whether the current month last day is into the
        // calendar slice
        c.set(Calendar.DATE, maxDaysInMonth);
        boolean lastDayInSlice = slice.includes(c.getTime());
        SimpleProperties.saveBoolean(scope, "calendar.month.selected",
                firstDayInSlice && lastDayInSlice);

        // finally upgrade scope
        c.set(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        CalendarMonth.setCurrentCalendar(scope, c);

        if (setslice) {
            JournalRequest jreq = scope.getContext().getTractionView().getMainJournalRequest().copy();
            jreq.setFocusRange(new StandardDateRange(c.getTime(), 12));
            scope.setCurrentJournalRequest(jreq);
        }
    }

}
