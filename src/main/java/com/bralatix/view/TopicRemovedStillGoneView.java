/*
 * Renders a page of entries for the URL's labels whose status is removed and still gone. It prints
 * header, entry block and footer through the classic view assembly. When the URL yields no label
 * names, it records an error quoting the escaped raw label parameter instead of querying the
 * journal. The surrounding entry markers and the footer are still printed either way. Entries are
 * formatted with the changed-topic format.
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
 * A view of recently removed, still gone, topics.
**/

@Deprecated
public class TopicRemovedStillGoneView extends TopicView {

    public TopicRemovedStillGoneView(ViewAssembly assembly) {
        super(assembly);
    }

    protected void generateImpl() throws IOException {
        var assembly = this.classicAssembly();
        EntryPrinter ep = assembly.getEntryPrinter();
        assembly.getHeader().printHeader();

        PrintWriter out = context.getWriter();
        SequencedSet<? extends LabelName> names =  context.getUrl().getLabelNames();

        // No resolved names means the label in the request is unknown here. The raw parameter text
        // is escaped because it is inserted between bold tags.
        if (names.isEmpty()) {
            addErrorMessage("Sorry, <b>" + escapeHtml(String.valueOf(context.getFormParser().getLabels())) + "</b> is not a valid label in the current project.");
        }

        ep.printBeforeEntries();

        if (!hasErrors()) {
            // REMOVED_GONE selects only this status, whereas the sibling removed view passes
            // REMOVED. The query runs only when no error is recorded, so it never receives an
            // empty name set.
            EntryIterator iter = context.getJournal().getLabelChangedEntries(names, Label.Status.REMOVED_GONE, jreq);
            while (iter.hasNext()) ep.printEntry(iter.next());
        }

        ep.printAfterEntries();
        this.classicAssembly().getFooter().printFooter();
        // The flush happens last, after the footer, so the whole page leaves the writer together.
        out.flush();
    }

    /**
     * Escapes &, <, >, double and single quote, so "x'y" becomes "x&#39;y". Other characters are
     * copied unchanged.
     */
    private static String escapeHtml(String s) {
        // The result length equals the input length plus the extra characters of each replacement,
        // for example "a&b" gives 7 characters.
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
