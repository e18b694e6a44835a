/*
 * Supplies the digest title message to its DigestFormatText parent: a fixed property name that
 * selects the title text, and six strings describing the journal, the server, and the start and
 * end of the current request's focus range.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;

import java.text.DateFormat;

/**
 * Uses localizations from i18n.  See {@link DigestFormatText} for details.
 */
public final class DigestTitle extends DigestFormatText {
    public DigestTitle(Configuration config) {
        super(config);
    }


    private static final String DIGEST_SKIN_PROP_NAME_TITLE = "digest_title";

    /**
     * Simple overriding of protected method getPropertyName to read from skins.
     */
    @Override
    protected final String getPropertyName(Scope scope) {
        return DIGEST_SKIN_PROP_NAME_TITLE;
    }
    
    @Override
    protected final Object[] getArguments(Scope scope) {
        // Both formatters use the SHORT style, so dates and times come out in the compact form of
        // the locale that DateFormats applies.
        java.text.DateFormat dateformat = DateFormats.getDateInstance(DateFormat.SHORT);
        java.text.DateFormat timeformat = DateFormats.getTimeInstance(DateFormat.SHORT);
        
        DateRange range = scope.getCurrentJournalRequest().getFocusRange();
        java.util.Date begin = range.getBeginDate();
        java.util.Date end = range.getEndDate();

        // Positions are fixed: 0 is the journal name, 1 the server name, 2 and 3 the start date
        // and time, and 4 and 5 the end date and time; a message that uses these arguments depends
        // on this order, so reordering shifts what each position holds.
        return new String[] {
                scope.getContext().getJournal().getName(), // journal
                scope.getContext().getServer().getName(), // server 
                dateformat.format(begin), // start_date
                timeformat.format(begin), // start_time
                dateformat.format(end),   // end_date
                timeformat.format(end)    // end_time
                
        };
        
    }
}
