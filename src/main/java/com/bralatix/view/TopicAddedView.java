/*
 * Renders a page of entries whose labels, named in the request URL, were added. It prints the
 * header, the entry block and the footer through the classic view assembly. If the URL resolves to
 * no label names, it records an error that quotes the escaped raw label parameter and skips the
 * journal query. The before-entries and after-entries output and the footer still print in that
 * case. Entries use the changed-topic format returned by createDefaultEntryFormat.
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
import java.util.SequencedSet;

/**
 *
 * A view of recently added topics.
**/

@Deprecated
public class TopicAddedView extends TopicView {

    public TopicAddedView(ViewAssembly assembly) {
        super(assembly);
    }

    protected void generateImpl() throws IOException {
        var assembly = this.classicAssembly();
        EntryPrinter ep = assembly.getEntryPrinter();
        assembly.getHeader().printHeader();

        PrintWriter out = context.getWriter();
        SequencedSet<? extends LabelName> names = context.getUrl().getLabelNames();

        // An empty name set means the requested label did not resolve. The raw form value is
        // echoed back inside a bold tag, so it is escaped before being placed in markup.
        if (names.isEmpty()) {
            addErrorMessage("Sorry, <b>" + escapeHtml(String.valueOf(context.getFormParser().getLabels())) + "</b> is not a valid label in the current project.");
        }

        ep.printBeforeEntries();

        // The journal is queried only when no error has been recorded, so an empty name set never
        // reaches getLabelChangedEntries.
        if (!hasErrors()) {
            EntryIterator iter = context.getJournal().getLabelChangedEntries(names, Label.Status.ADDED, jreq);
            while (iter.hasNext()) ep.printEntry(iter.next());
        }

        ep.printAfterEntries();
        assembly.getFooter().printFooter();

        // Flushing pushes the page written through the shared writer out before generateImpl
        // returns.
        out.flush();
    }

    /**
     * Replaces the five HTML-significant characters, so "a<b" becomes "a&lt;b". Callers pass
     * String.valueOf output, so a null label list arrives as "null", never null.
     */
    private static String escapeHtml(String s) {
        // The capacity is the input length, the smallest possible result. Each escaped character
        // grows the builder beyond it, for example one '<' adds three characters.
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

    @Override
    public EntryFormat createDefaultEntryFormat() {
        return new TopicChangedEntryFormat();
    }

}
