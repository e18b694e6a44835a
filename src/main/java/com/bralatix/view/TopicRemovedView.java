/*
 * Renders a page of entries for the URL's labels whose status is removed. It prints header, entry
 * block and footer through the classic view assembly. An empty label-name set records an error
 * that quotes the escaped raw label parameter, and the journal query is then skipped. The
 * before-entries and after-entries calls and the footer run regardless, which keeps the page
 * structure intact. Entries use the changed-topic format.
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

/**
 *
 * A view of recently removed topics.
**/

@Deprecated
public class TopicRemovedView extends TopicView {

    public TopicRemovedView(ViewAssembly assembly) {
        super(assembly);
    }

    protected void generateImpl() throws IOException {
        var assembly = this.classicAssembly();
        EntryPrinter ep = assembly.getEntryPrinter();
        assembly.getHeader().printHeader();

        PrintWriter out = context.getWriter();
        Set<? extends LabelName> names = context.getUrl().getLabelNames();

        // An empty set signals that the requested label did not resolve. The message repeats the
        // raw form value, escaped since it sits inside markup.
        if (names.isEmpty()) {
            addErrorMessage("Sorry, <b>" + escapeHtml(String.valueOf(context.getFormParser().getLabels())) + "</b> is not a valid label in the current project.");
        }

        ep.printBeforeEntries();

        // Guarded by hasErrors, so the query with status REMOVED runs only on a clean request, and
        // each returned entry is printed in iterator order.
        if (!hasErrors()) {
            EntryIterator iter = context.getJournal().getLabelChangedEntries(names, Label.Status.REMOVED, jreq);
            while (iter.hasNext()) ep.printEntry(iter.next());
        }

        ep.printAfterEntries();
        assembly.getFooter().printFooter();

        // The flush comes after the footer so the complete page is pushed out at once.
        out.flush();
    }

    /**
     * Escapes the five HTML-significant characters, so "<b>" becomes "&lt;b&gt;". A null label
     * list reaches this method as the string "null".
     */
    private static String escapeHtml(String s) {
        // The builder starts at the input size. A string with no special characters is copied one
        // character at a time and comes back equal to the input.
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
