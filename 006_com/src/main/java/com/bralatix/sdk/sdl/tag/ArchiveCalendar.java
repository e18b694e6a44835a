package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.CTractionUrl;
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
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * ArchiveCalendar lists the years covered by the current focus range and
 * evaluates its children with an archive url.
 *
 * @sdltag !docgroup FormatTags
 * @sdltag.description
 * This tag contains the objects that appear in Calendar-organized entries archive.
 *
 *@ps scope: 	a new variable has been added to this scope:
 * 	    current.SectionArchiveYearList:	a list with Integer.
 * 		Each integer is a year from the end of the focus range back to its beginning.
 */
public class ArchiveCalendar extends Tag {

    public static final String VAR_CURRENT_ARCHIVE_YEAR_LIST = "current.SectionArchiveYearList";

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        TractionUrl url = scope.getContext().getOriginalUrl().copy();
        url.stickParameter("title");
        url.setParameter("type", url.getParameter("sectiontype"));

        // remove the section type parameter due to the fact that the url may
        // be composed with the full hierarchy of the sections
        url.removeParameter("sectiontype");

        GregorianCalendar c = DateFormats.getGregorianCalendar();
        JournalRequest jreq = scope.getContext().getTractionView().getMainJournalRequest().copy();
        jreq.setFocusRange(new StandardDateRange(c.getTime(),
                15));

        // First of all, it looks to the current constraint slice
        DateRange slice = scope.getCurrentJournalRequest().getFocusRange();

        // Extract the last date and the first one
        Date currentYear = slice.getEndDate();
        Date earliestYear = slice.getBeginDate();
        c.setTime(currentYear);

        // List every year from the end of the slice back to its beginning
        int start = c.get(GregorianCalendar.YEAR);
        c.setTime(earliestYear);
        int end = c.get(GregorianCalendar.YEAR);
        ArrayList list = new ArrayList();
        // the year at the end of the slice is always listed
        list.add(new Integer(start));
        for (int i = start - 1; i >= end; i--) {
            // all the years to be showed must appears into this list
            list.add(new Integer(i));
        }

        // The list is memorized into scope variables.
        scope.setVariable(VAR_CURRENT_ARCHIVE_YEAR_LIST, list);
        scope = scope.create(this);
        scope.setCurrentUrlGenerator(url.getUrlGenerator());

        Context context = scope.getContext();
        CTractionUrl original = context.getUrl();
        context.setUrl(url);
        try {
            evalChildren(scope, out);
        } finally {
            context.setUrl(original);
        }
    }
}
