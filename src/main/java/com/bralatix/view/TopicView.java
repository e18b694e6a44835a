/*
 * Renders a page of every entry carrying any label named in the URL. It is also the base class of
 * the added and removed topic views. It prints header, entry block and footer through the classic
 * view assembly. If no label names resolve, it records an error quoting the escaped raw label
 * parameter, and the journal query is skipped. Subclasses replace generateImpl and the entry
 * format but inherit getVolumeIndex.
 */
package com.bralatix.view;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.EntryPrinter;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.SequencedSet;

/**
 *
 * A topic view shows all entries carrying any of the labels named in the URL.
**/

@Deprecated
public class TopicView extends ClassicTractionView {

    public TopicView(ViewAssembly assembly) {
        super(assembly);
    }

    protected void generateImpl() throws IOException {
        var assembly = this.classicAssembly();

        EntryPrinter ep = assembly.getEntryPrinter();
        assembly.getHeader().printHeader();

        PrintWriter out = context.getWriter();
        SequencedSet<? extends LabelName> names = context.getUrl().getLabelNames();

        // An unresolved label leaves the name set empty. The raw parameter is echoed for the user
        // and escaped because it goes inside a bold tag.
        if (names.isEmpty()) {
            addErrorMessage("Sorry, <b>" + escapeHtml(String.valueOf(context.getFormParser().getLabels())) + "</b> is not a valid label in the current project.");
        }

        ep.printBeforeEntries();

        if (!hasErrors()) {
            // getLabeledEntries applies no status filter, unlike the subclasses'
            // getLabelChangedEntries calls. It runs only when no error has been recorded.
            EntryIterator iter = context.getJournal().getLabeledEntries(names, jreq);
            while (iter.hasNext()) ep.printEntry(iter.next());
        }

        ep.printAfterEntries();
        assembly.getFooter().printFooter();
        
        out.flush();

    }

    /**
     * Returns the fixed value 3. The three subclasses shown do not override it, so they report the
     * same index.
     */
    public int getVolumeIndex() {
        return 3;
    }

    /**
     * Escapes &, <, >, double and single quotes, so "a&b" becomes "a&amp;b". The input is never
     * null because callers pass String.valueOf output.
     */
    private static String escapeHtml(String s) {
        // Sized to the input as a lower bound. Escaped characters expand, for example '"' becomes
        // six characters.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * This is the plain topic format. The added and removed subclasses override this method with
     * TopicChangedEntryFormat.
     */
    public EntryFormat createDefaultEntryFormat() {
        return new TopicEntryFormat();
    }

}
