/*
 * Builds the list of years an archive calendar covers and renders its child tags against a
 * rewritten URL. The years come from the focus range of the scope's current journal request and
 * are stored under VAR_CURRENT_ARCHIVE_YEAR_LIST, where ArchiveYears reads them. Children are
 * evaluated in a child scope whose URL generator and context URL both use a copy of the original
 * URL, with the sectiontype value moved into type.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.CTractionUrl;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ArchiveCalendar extends Tag {

    public ArchiveCalendar(Configuration config) {
        super(config);
    }

    public static final String VAR_CURRENT_ARCHIVE_YEAR_LIST = "current.SectionArchiveYearList";

    public void eval(Scope scope, PrintWriter out) throws IOException {
        // Works on a copy so the context's original URL object keeps its parameters; the
        // sectiontype value becomes type and the sectiontype parameter is dropped.
        TractionUrl url = scope.getContext().getOriginalUrl().copy();
        url.stickParameter("title");
        url.setParameter("type", url.getParameter("sectiontype"));
        url.removeParameter("sectiontype");
        
        GregorianCalendar calendar = DateFormats.getGregorianCalendar();
        JournalRequest jreq = scope.getContext().getTractionView().getMainJournalRequest().copy();
        jreq.setFocusRange(new StandardDateRange(calendar.getTime(), 15));

        DateRange slice = scope.getCurrentJournalRequest().getFocusRange();
        Date currentYear = slice.getEndDate();
        Date earliestYear = slice.getBeginDate();

        // year_start is the year of the range's end date and year_end that of its begin date, so a
        // range from year Y-2 to year Y yields the list Y, Y-1, Y-2.
        calendar.setTime(currentYear);
        int year_start = calendar.get(Calendar.YEAR);
        calendar.setTime(earliestYear);
        int year_end = calendar.get(Calendar.YEAR);

        // years of the focus range, newest first
        ArrayList<Integer> yearlist = new ArrayList<Integer>();
        yearlist.add(year_start);
        for (int i = year_start - 1; i >= year_end; i--) {
            yearlist.add(i);
        }
        scope.setVariable(VAR_CURRENT_ARCHIVE_YEAR_LIST, yearlist);

        scope = scope.create(this);
        scope.setCurrentUrlGenerator(url.getUrlGenerator());
        
        Context context = scope.getContext();
        CTractionUrl original = context.getUrl();
        // Children see the rewritten URL only during evaluation; the original is restored even if
        // evalChildren throws.
        context.setUrl(url);
        try {
            evalChildren(scope, out);
        } finally {
            context.setUrl(original);
        }
    }
}
