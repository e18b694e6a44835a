/*
 * Prints every entry whose id appears on the URL, in the order the journal's iterator returns
 * them, between the header and footer. When no ids are given it adds an error message but still
 * queries the journal with the empty collection and prints the before and after wrappers.
 */
package com.bralatix.view;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.view.EntryPrinter;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

import tsi.sdk.view.ClassicViewAssembly;

/**
 * prints out the entries
 * indicated on the url.
 */
@Deprecated
public class MultiView extends ClassicTractionView {

    public MultiView(ViewAssembly assembly)
    {
        super(assembly);
    }

    @Override
	protected void generateImpl() throws IOException
    {
        ClassicViewAssembly assembly = classicAssembly();
        EntryPrinter        ep       = assembly.getEntryPrinter();
		assembly.getHeader().printHeader();
		PrintWriter    out        = context.getWriter();
        Collection<? extends TractionId> ids ;

        ids = context.getUrl().getEntries() ;
        if ( ids.isEmpty() )
            addErrorMessage(i18n.core("No_entries_specified"));

		ep.printBeforeEntries();

		// The query runs even when ids is empty, and whatever the journal returns is printed.
		EntryIterator entries =
				context.getJournal().getEntries(ids, jreq);

		while ( entries.hasNext() )
			ep.printEntry(entries.next());

		ep.printAfterEntries();

		assembly.getFooter().printFooter();
		// Flushes the view's writer so the finished page is sent.
		out.flush();
	}


    public int getVolumeIndex()
    {
        return 5;
    }
}
