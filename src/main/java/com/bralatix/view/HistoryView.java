/*
 * Loads one entry named on the URL and prints every version the journal's history returns for it,
 * between the assembly's header and footer. shouldHaveMainEntry and loadExpectedMainEntry override
 * base-view hooks, and generateImpl reads the entry back through getMainEntry. Lookup failures
 * become error messages rather than exceptions, so a missing entry still yields a page with
 * header, wrappers and footer.
 */
package com.bralatix.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.EntryPrinter;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.SequencedSet;

import tsi.sdk.view.ClassicViewAssembly;

/**
 * Displays the history of an individual entry.
 */
@Deprecated
public class HistoryView extends ClassicTractionView {

    public HistoryView(ViewAssembly assembly)
    {
        super(assembly);
    }

    /**
     * Declares that this view expects a main entry, which loadExpectedMainEntry supplies.
     */
    protected boolean shouldHaveMainEntry()
    {
        return true;
    }

    /**
     * Returns the journal entry for the first id parsed from the URL, or null; any further ids are
     * ignored. An empty id set adds an error quoting the raw requested value, escaped because it
     * comes from the request. An AuthenticationException is swallowed and a JournalException adds
     * its message in bold, and both leave null.
     */
    protected Entry loadExpectedMainEntry()
    {
        Entry       retVal  = null;
        SequencedSet<? extends TractionId> ids ;

        try
        {
            ids = context.getUrl().getEntries() ;
            if ( ids.isEmpty() )
            {
                addErrorMessage(escapeHtml(context.getFormParser().getEntriesRequested()) + " is not a valid entry.");
            }
            else
            {
                retVal = context.getJournal().getEntry(ids.getFirst(), jreq);
            }
        }
        catch (AuthenticationException xcp) {/* ignored */}
        catch (JournalException         xcp) { addErrorMessage("<b>" + xcp.getMessage()+ "</b>"); }

        return retVal ;
    }

    @Override
    protected void generateImpl() throws IOException
    {
        ClassicViewAssembly assembly = classicAssembly();
        EntryPrinter        ep       = assembly.getEntryPrinter();
        assembly.getHeader().printHeader();
        PrintWriter out     = context.getWriter();
        Journal           journal    = context.getJournal();

        // Called before the lookup so printAfterEntries always pairs with it, even when no entry
        // was found or the history query fails.
        ep.printBeforeEntries();

        try
        {

            Entry e = getMainEntry() ;
            if ( e != null )
            {
                // History is fetched by the main entry's id, and each returned version is printed
                // in iterator order.
                EntryIterator iter       = journal.getHistory(e.getTractionId(), jreq);
                Entry         cur ;

                while ( iter.hasNext() )
                {
                    cur = iter.next() ;
                    ep.printEntry(cur);
                }
            }
        }
        catch (AuthenticationException xcp)
        {
            // The exception's own sendRedirect handles the failure, and rendering still continues
            // on to the footer.
            xcp.sendRedirect(context);
        }
        catch (JournalException xcp)
        {
            addErrorMessage("<b>" + xcp.getMessage()+ "</b>");
        }

        ep.printAfterEntries();

        assembly.getFooter().printFooter();
        out.flush();
    }

    public int getVolumeIndex()
    {
        return 4;
    }

    public EntryFormat createDefaultEntryFormat()
    {
        return new HistoryEntryFormat();
    }

    /**
     * Replaces the five HTML-special characters with entities so request text can sit inside an
     * error message. For example, a<b becomes a&lt;b, and a null value becomes the text null.
     */
    private static String escapeHtml(Object value)
    {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray())
        {
            switch (c)
            {
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '&':  sb.append("&amp;");  break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }
}
