/*
 * Launches the standard navigation date-range form as a GWT form action in tool mode 2, never
 * shown for items, entries or views. The display sets the form key, the navigation dialog type,
 * and a URL. That URL is a copy of the current original URL with its start and end dates taken
 * from the default journal request's focus range. No action handler exists, so createActionHandler
 * always throws.
 */
package com.valbetia.grsprfctracker.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.view.action.AbstractFormLauncherViewAction;

import java.text.DateFormat;

public final class RFCTrackerChooseCustomDateRange extends AbstractFormLauncherViewAction {

    private final class Display extends AbstractFormLauncherDisplay {

        private Display(Context context) {
            super(context);
        }

        public final boolean getUseGwtAction() {
            return true;
        }

        public final String getGwtActionKey() {
            return "form";
        }

        public final boolean showForItems() {
            return false;
        }

        public final boolean showForEntries() {
            return false;
        }

        public final boolean showForView() {
            return false;
        }

        public final int showToolMode() {
            return 2;
        }

        protected final void setGwtActionProperties(GetPutProperty gwtActProps) {
            SimpleProperties.saveString(gwtActProps, "form", "standard_navigation_daterange");
            SimpleProperties.saveString(gwtActProps, "dialogType",
                    FormDialogType.NAVIGATION.getGwtFormDialogTypeActionPropertyValue());

            // The dates are set on a copy, so the context's original URL stays unchanged.
            TractionUrl urlNow = this.context.getOriginalUrl().copy();
            DateRange range = this.context.getDefaultJournalRequest().getFocusRange();
            // The focus range's begin and end times, in milliseconds, are turned into a calendar
            // date range with the flag true. That range's adjusted start and end dates become
            // sdate and edate.
            UTCCalendarDateRange calRange = DateUtil.getEventNewCalendarDateRange(range.getBeginDate().getTime(),
                    range.getEndDate().getTime(), true);
            // Both dates are formatted with the same URL date format.
            DateFormat urlDateFormat = DateFormats.getUrlDateFormat();
            urlNow.setSdate(urlDateFormat.format(calRange.getStart().getAdjustedDate()));
            urlNow.setEdate(urlDateFormat.format(calRange.getEnd().getAdjustedDate()));
            String urlNowSt = urlNow.toString();
            // A string starting with "#/" loses those two characters, and the rest follows
            // "?type=" after the read-only form action. For example, "#/abc" becomes that action
            // plus "?type=abc". Any other string is saved unchanged.
            if (urlNowSt.startsWith("#/"))
                urlNowSt = TractionUrlGenerator.getReadOnlyFormAction() + "?type=" + urlNowSt.substring(2);

            SimpleProperties.saveString(gwtActProps, "url", urlNowSt);
        }
    }

    public RFCTrackerChooseCustomDateRange(Configuration configuration) {
        super(configuration);
    }

    public final ViewActionDisplay createActionDisplay(Context context) {
        return new Display(context);
    }

    public final ViewActionHandler createActionHandler(Context context) {
        // Asking for a handler always throws UnsupportedOperationException, with this action's
        // name in the message.
        throw new UnsupportedOperationException("No ViewActionHandler for " + this.getName());
    }
}
