package com.valbetia.grsprfctracker.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DateFormats;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 * Formats the current CJournalRequest Date range for display
 * 
 */
public final class RFCTrackerDateRangeDisplay extends Tag {
    /**
     * Quarter 4 is sometimes considered to start a year, depending on the
     * quarter format, so we must adjust that index sometimes.
     */
    private static final int getQuarter(final Context cx, final Date focusDate) {
        // Zero-based calendar quarter: March gives 2 / 3 = 0, October gives 9 / 3 = 3.
        int quarter = DateFormats.getGregorianCalendar(focusDate).get(Calendar.MONTH) / 3;
        final int quarterFormat = cx.getPersonal().getPreferences().getProperties().getIntProperty("quarterformat");
        if (quarterFormat == 1) {
            // try to handle the different format for this, unclear how
            // well this handles I18N
            quarter = (quarter + 1) % 4;
        }

        return quarter + 1;
    }

    /**
     * Format as the begin and end dates of the range
     */
    private static final String getExactFormatedRange(final DateRange range) {
        // The medium date format of the JVM default locale, not the user's.
        final DateFormat fmt = DateFormat.getDateInstance(DateFormat.MEDIUM);
        return fmt.format(range.getBeginDate()) + " - " + fmt.format(range.getEndDate());
    }

    public RFCTrackerDateRangeDisplay(final Configuration config) {
        super(config);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        out.print(getFormattedFocusRange(scope));
    }

    /**
     * Format the focus range of the current journal request
     */
    private final String getFormattedFocusRange(final Scope scope) {
        final DateRange range = scope.getCurrentJournalRequest().getFocusRange();
        // Extended ranges and ranges with no unit are shown as exact begin and end dates, since a
        // single unit label would misstate them.
        if (range.getRangeUnit() == 0 || range.getForwardExtend() != 0 || range.getBackwardExtend() != 0) {
            return getExactFormatedRange(range);
        } else {
            // range units: 10 day, 12 month, 13 quarter, 14 year, 15 all time
            switch (range.getRangeUnit()) {
            case 12:
                return DateFormats.getDateFormat("MMM, yyyy").format(range.getFocusDate());
            case 14:
                return DateFormats.getDateFormat("yyyy").format(range.getFocusDate());

            case 10:
                return DateFormat.getDateInstance(DateFormat.MEDIUM).format(range.getFocusDate());

            // For example "Q3, 2024". The year is the calendar year of the focus date, even when
            // quarter format 1 moves October into Q1.
            case 13:
                return "Q" +
                        getQuarter(scope.getContext(), range.getFocusDate())
                        + ", " +
                        DateFormats.getDateFormat("yyyy").format(range.getFocusDate());

            case 15:
                return i18n.core("slice_All_Time");
            default:
                // Units not listed above fall back to the exact dates.
                return getExactFormatedRange(range);
            }
        }
    }
}
