/*
 * Shows one entry chosen from the URL between the assembly's header and footer.
 * loadExpectedMainEntry looks the entry up and records any problem. generateImpl reads the entry
 * through getMainEntry and throws a stored xcp before printing anything. Other failures only add
 * error messages, leaving a page with no entry.
 */
package com.bralatix.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.EntryPrinter;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.SequencedSet;

import tsi.sdk.view.ClassicViewAssembly;

/**
 * displays a single entry. The
 * entry is taken from the url.
 */
@Deprecated
public class SingleEntry extends ClassicTractionView {

    /** this exception is set when no entry is specified
     * so that it can be thrown when printing
     * the view.
     */
    private TractionRuntimeException xcp = null ;

    public SingleEntry(ViewAssembly assembly)
    {
        super(assembly);
    }

    protected boolean shouldHaveMainEntry()
    {
        return true;
    }

    /**
     * Two empty cases are kept apart. If the form named entries that parsed to no ids, an escaped
     * error message is added. If nothing was requested at all, a MessageException is stored in xcp
     * for generateImpl to throw. With several ids only the first is loaded.
     */
    protected Entry loadExpectedMainEntry()
    {
        try
        {
            SequencedSet<? extends TractionId> ids = context.getUrl().getEntries() ;
            if ( ids.isEmpty() )
            {
                String requested = context.getFormParser().getEntriesRequested() ;
                if ( requested != null )
                {
                    addErrorMessage(escapeHtml(requested) + " is not a valid entry.");
                    return null ;
                }

                xcp = new MessageException("This is a single entry view but no entry has been specified on the url.") ;
                return null;
            }

            return context.getJournal().getEntry(ids.getFirst(), jreq);
        }
        catch (AuthenticationException ae)
        {
            // Login is forced only when the skin asks for it. Any IOException from bail is wrapped
            // unchecked because this method declares none. Otherwise the method falls through and
            // returns null.
            if ( context.getViewAssembly().getSkin().getSingleEntryForcesLogin() )
            {
                try
                {
                    ae.bail(context);
                }
                catch (IOException io)
                {
                    throw new TractionRuntimeException(io);
                }
            }
        }
        catch (JournalException xcp)
        {
            // The catch parameter shadows the field xcp, so a journal error only adds a message
            // and never aborts generateImpl.
            addErrorMessage("<b>" + xcp.getMessage()+ "</b>");
        }

        return null;
    }

    @Override
    protected void generateImpl() throws IOException
    {
        // The entry is fetched before xcp is checked, and the check comes before the header, so a
        // missing entry aborts before any output is written.
        Entry    e  = getMainEntry() ;
        if ( xcp != null )
            throw xcp ;

        ClassicViewAssembly assembly = classicAssembly();
        EntryPrinter ep = assembly.getEntryPrinter();
        assembly.getHeader().printHeader();

        PrintWriter out = context.getWriter();

        ep.printBeforeEntries();
        // A null entry, left by an error or an unforced login, still produces an empty list
        // between the wrappers.
        if (e != null)
            ep.printEntry(e);

        ep.printAfterEntries();

        assembly.getFooter().printFooter();
        out.flush();
    }


    public int getVolumeIndex()
    {
        return 1;
    }

    public EntryFormat createDefaultEntryFormat()
    {
        return new SingleEntryFormat();
    }

    /**
     * Maps <, >, &, double quote and apostrophe to entities. For example, Tom & Jo becomes Tom
     * &amp; Jo, and null becomes the text null.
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
