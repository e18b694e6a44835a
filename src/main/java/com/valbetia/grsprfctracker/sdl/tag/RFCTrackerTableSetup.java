/*
 * Tag that sets the URL generator for its children. When the view configuration sets
 * default_year_slice, it also replaces an all-time focus range with the current year. eval chooses
 * the path and calls evalChildren only afterwards, so nested content sees the updated journal
 * request, URL and URL generator.
 */
package com.valbetia.grsprfctracker.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DateFormats;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * 
 * Does some setup work to handle the need default to the current year if the
 * table header specifies default_year_slice
 * 
 */
public final class RFCTrackerTableSetup extends Tag {
    private static final String VIEW_PROP_NAME_DEFAULT_YEAR_SLICE = "default_year_slice";

    /**
     * Reads the boolean from the view assembly's configuration, defaulting to false when the
     * property is unset.
     */
    private static final boolean defaultYearFocusRange(final Context context) {
        if (context.getViewAssembly()
                .getConfiguration()
                // see if the property is set
                .getBooleanProperty(VIEW_PROP_NAME_DEFAULT_YEAR_SLICE, false)) {
            return true;
        }
        return false;
    }

    private static final void setUpForDefaultYearFocusRange(final Scope scope) {
        final Context cx = scope.getContext();
        // The year is applied only while the default range is all time and the request did not ask
        // for all time itself with edate=all. A user who picks All Time therefore keeps it.
        if (cx.getDefaultJournalRequest().getFocusRange().isAllTime() &&
        // and the URL doesn't set edate to "all"
                !"all".equals(cx.getOriginalUrl().getEdate())) {

            // we are defining the focus
            final JournalRequest jreq = cx.getDefaultJournalRequest().copy();
            // this will be the current year
            final DateRange currentYear = new StandardDateRange(scope.getContext().getTodaysDate(), 14);
            // A copy of the default request is changed and then installed both as the context
            // default and as the view's main request, so the two agree.
            jreq.setFocusRange(currentYear);
            cx.setDefaultJournalRequest(jreq);
            cx.getTractionView().setMainJournalRequest(jreq);

            final TractionUrl newUrl = cx.getUrl().copy();
            // The year range's sdate and edate, in the URL date format, are written into a copy of
            // the current URL so links generated inside keep the year focus.
            final DateRange.UrlParameters params = currentYear.getUrlParameters(DateFormats.getUrlDateFormat());
            newUrl.setSdate(params.getSdate());
            newUrl.setEdate(params.getEdate());
            cx.setUrl(newUrl);
            scope.setCurrentUrlGenerator(newUrl.getUrlGenerator());
        } else {
            // Otherwise a copy of the original URL, with its edate and sdate parameters marked to
            // keep, becomes the context URL and the scope's generator.
            final TractionUrl newUrl = cx.getOriginalUrl().copy();
            newUrl.keepParameter("edate");
            newUrl.keepParameter("sdate");
            cx.setUrl(newUrl);
            scope.setCurrentUrlGenerator(newUrl.getUrlGenerator());
        }
    }

    public RFCTrackerTableSetup(final com.bralatix.sdk.Configuration config) {
        super(config);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        if (defaultYearFocusRange(scope.getContext())) {
            setUpForDefaultYearFocusRange(scope);
        } else {
            // Without the property, the original URL's generator is used with no changes to the
            // journal request.
            scope.setCurrentUrlGenerator(scope.getContext().getOriginalUrl().getUrlGenerator());
        }
        evalChildren(scope, out);
    }
}
