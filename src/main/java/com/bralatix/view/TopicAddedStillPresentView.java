/*
 * Lists the entries the journal returns for the URL's label names with status
 * Label.Status.ADDED_PRESENT, between the assembly's header and footer. It extends TopicView but
 * replaces both generateImpl and the default entry format. When no label names are found it adds
 * an error and skips the query, while the header, wrappers and footer are still printed.
 */
package com.bralatix.view;

import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.EntryPrinter;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import tsi.sdk.view.ClassicViewAssembly;

@Deprecated
public class TopicAddedStillPresentView extends TopicView {

    public TopicAddedStillPresentView(ViewAssembly assembly)
    {
        super(assembly);
    }

    @Override
	protected void generateImpl() throws IOException
    {
	    ClassicViewAssembly assembly = classicAssembly();
	    EntryPrinter        ep       = assembly.getEntryPrinter();
		assembly.getHeader().printHeader();
		PrintWriter   out        = context.getWriter();
        Set<? extends LabelName>      labels ;

        labels = context.getUrl().getLabelNames() ;

        // An empty set means the URL yielded no label names. The raw form value is escaped because
        // it comes from the request.
        if ( labels.isEmpty() )
            addErrorMessage("Sorry, <b>" +
                escapeHtml(context.getFormParser().getLabels()) +
                "</b> is not a valid label in the current project.");

		ep.printBeforeEntries();

		// hasErrors also counts errors added earlier, so any error skips the journal query while
		// the wrappers still print.
		if ( !hasErrors() )
        {
            EntryIterator        entries =
                    context.getJournal().getLabelChangedEntries(labels,
                            Label.Status.ADDED_PRESENT, jreq);

            while ( entries.hasNext() )
                ep.printEntry(entries.next());
		}

		ep.printAfterEntries();

		assembly.getFooter().printFooter();
		out.flush();
	}

    @Override
    public EntryFormat createDefaultEntryFormat()
    {
        return new TopicChangedEntryFormat();
    }

    /**
     * Maps <, >, &, double quote and apostrophe to entities, so a label value of a<b prints as
     * a&lt;b. A null value prints as the text null.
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
