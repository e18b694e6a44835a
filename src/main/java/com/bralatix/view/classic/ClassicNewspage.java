package com.bralatix.view.classic;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionPrintWriter;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.EntryPrinter;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.template.classic.ClassicNewspageEntry;
import com.bralatix.view.ClassicTractionView;
import com.bralatix.view.NewspageEntryFormat;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.journal.atom.Project_;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import tsi.admin.CNewspageInfo;
import tsi.admin.NewspageInfo;
import tsi.sdk.JournalRequest_;
import tsi.sdk.view.ClassicViewAssembly;
import tsi.view.html.key;
import tsi.view.html.newspage;

@Deprecated
public class ClassicNewspage extends ClassicTractionView {
    protected final newspage newspageWriter;

    // ==============================================================
    // Constructors and Initialization
    // ==============================================================


    public ClassicNewspage(ViewAssembly assembly) {
        super(assembly);
        newspageWriter = new newspage();
    }

    // ==============================================================
    // Page Generation
    // ==============================================================

    @Override
    protected void generateImpl() throws IOException {
        final ClassicViewAssembly assembly = classicAssembly();
        final EntryPrinter printer = assembly.getEntryPrinter();
        final TractionPrintWriter out = new TractionPrintWriter(context.getWriter());

        assembly.getHeader().printHeader();

        newspageWriter.writeShowHideLayersFunc(out);

        final Journal journal = context.getJournal();
        final List<LabelName> labels = getNewspageTopics(jreq);
        final List<String> styles = getNewspageStyles(jreq);
        // Topics and styles are paired by position, so only as many sections print as the shorter
        // list allows; extra topics or styles are ignored, and a list of 0 prints no sections.
        final int count = Math.min(labels.size(), styles.size());

        // pull the printer out so we can break if we know we're printing out newspage
        // entries so that we can control the printing of them inside of divs
        // for colors and such.
        //
        final ClassicNewspageEntry newspagePrinter =
                ObjectsUtil.castIfAssignmentCompatible(printer, ClassicNewspageEntry.class);

        printer.printBeforeEntries();

        for (int i = 0; i < count; i++) {

            LabelName curlabel = labels.get(i);
            String curstyle = styles.get(i);
            // A leading dot, as in a CSS class selector, is dropped so ".red" and "red" give the
            // same class name. An empty style string is left as it is.
            if (!curstyle.isEmpty() && curstyle.charAt(0) == '.') curstyle = curstyle.substring(1);

            EntryIterator curiter = journal.getLabeledEntries(curlabel, jreq);

            // if we're using newspage-aware entries, then we'll print each
            // class at a time with the hooks.
            //
            if (newspagePrinter != null) {
                while (curiter.hasNext())
                    newspagePrinter.printEntry(curiter.next(), curstyle);
            } else {
                while (curiter.hasNext())
                    printer.printEntry(curiter.next());
            }
        }

        // The writer is flushed before the printer's closing hook, so section output written
        // through it is sent before whatever the printer emits after the entries.
        out.flush();
        printer.printAfterEntries();

        // The footer is wrapped by the newspage open and close markup, so these three calls must
        // stay in this order.
        newspageWriter.writeFooterWrapperOpen(out);

        assembly.getFooter().printFooter();

        newspageWriter.writeFooterWrapperClose(out);

        keyWriter.writeEndPage(out);
    }


    // ==============================================================
    // Layers Generation
    // ==============================================================

    public void printLayers() {
    }

    protected key keyWriter = new key();

    // ==============================================================
    // Volume Logic
    // ==============================================================

    // Newspages always are in the first volume
    public int getVolumeIndex() {
        // Newspages always use the first volume.
        return 0;
    }


    // ==============================================================
    // EntryFormat
    // ==============================================================

    public EntryFormat createDefaultEntryFormat() {
        return new NewspageEntryFormat();
    }

    @Override
    public boolean canExecuteSearch() {
        // This view does not run searches.
        return false;
    }

    // ==============================================================
    // Methods for Acquiring Newspage Information from State
    // ==============================================================

    @Deprecated
    public final List<String> getNewspageStyles(CJournalRequest jreq) {
        final JournalRequest_ req = (JournalRequest_) jreq;
        final Project_ proj = req.project();
        final CNewspageInfo info = newspageInfo(req);
        final List<String> styles = info.getStyles();
        // Styles of categories whose labels the current user may not see are dropped, matching
        // getNewspageTopics, so topics and styles stay paired by position.
        return IntStream.range(0, styles.size())
                .filter(i -> i >= info.getCategories().size()
                        || req.ctx.security().checkSeeLabelQ(proj.getLabelName(info.getCategories().get(i))))
                .mapToObj(styles::get)
                .collect(Collectors.toList());
    }

    @Deprecated
    public final List<LabelName> getNewspageTopics(CJournalRequest jreq) {
        final Project_ proj = ((JournalRequest_) jreq).project();
        // Categories map to label names in list order, and labels the current user may not see are
        // filtered out. getNewspageStyles drops the matching styles, so pairing by position holds.
        return newspageInfo((JournalRequest_) jreq)
                .getCategories().stream()
                .map(proj::getLabelName)
                .filter(((JournalRequest_) jreq).ctx.security()::checkSeeLabelQ)
                .collect(Collectors.toList());
    }

    @Deprecated
    private final CNewspageInfo newspageInfo(JournalRequest_ jreq) {
        return NewspageInfo.getInstance(jreq.project().getProjectDataInterpreter());
    }

}
