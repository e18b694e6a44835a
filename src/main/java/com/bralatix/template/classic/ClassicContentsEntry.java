package com.bralatix.template.classic;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelUsage;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.view.html.contents;

/**
 * Printer of a project's contents page (type contents, the classic header's and footer's "contents" link), in the
 * columns of tsi.view.html.contents: the request's entries, its bulletins, the label usage of the project's groups
 * topic, action, question and discussion, its notices, resources and responses; the same lists as the classic news
 * page's layers (ClassicNewspageEntry).
 */
@Deprecated
public class ClassicContentsEntry extends AbstractPrinter {

    private interface EntryRow { void write(PrintWriter out, String url, String title); }

    private interface LabelRow { void write(PrintWriter out, String url, String name, String count); }

    private final PrintWriter out;
    private final TractionUrlGenerator urlgen;
    private final CJournalRequest jreq;
    private final Journal journal;
    private final Project project;

    public ClassicContentsEntry(ViewAssembly assembly) {
        super(assembly);
        out = context.getWriter();
        urlgen = context.getUrl().getUrlGenerator();
        jreq = getMainJournalRequest();
        journal = context.getJournal();
        project = jreq.getProject();
    }

    @Override
    public void printAfterEntries() throws IOException {
        contents c = new contents(context);
        c.writeBeginContents(out);
        EntryIterator news = journal.getEntries(jreq);
        while (news.hasNext()) {
            Entry entry = news.next();
            if (entry.isContent()) c.writeNewsEntry(out, entry.getTitleURL(urlgen), entry.getTitleItem().getContent());
        }
        c.writeAfterNews(out);
        printLabeled(ClassicNewspageEntry.BB_LABEL, c::writeBBEntry);
        c.writeAfterBB(out);
        printGroup("topic", c::writeTopicEntry);
        c.writeAfterTopics(out);
        printGroup("action", c::writeActionEntry);
        c.writeAfterActions(out);
        printGroup("question", c::writeQuestionEntry);
        c.writeAfterQuestions(out);
        printGroup("discussion", c::writeDiscussionEntry);
        c.writeAfterDiscussions(out);
        printLabeled(ClassicNewspageEntry.NOTICE_LABEL, c::writeUpdateEntry);
        c.writeAfterUpdates(out);
        // No summaries: the news page has none either (ClassicNewspageEntry.SummariesLayer).
        c.writeAfterSummaries(out);
        printGroup("resource", c::writeResourceEntry);
        c.writeAfterResources(out);
        printGroup("response", c::writeMentionEntry);
        c.writeAfterMentions(out);
        out.println();
    }

    /** The entries of the request with the label, none where the project has no such label. */
    private void printLabeled(String label, EntryRow row) throws IOException {
        EntryIterator entries;
        try {
            entries = journal.getLabeledEntries(context.getRapidSelector().parseLabelName(label, project), jreq);
        } catch (UnrecognizedLabelException e) {
            return;
        }
        while (entries.hasNext()) {
            Entry entry = entries.next();
            row.write(out, entry.getTitleURL(urlgen), entry.getTitleItem().getContent());
        }
    }

    /** The labels of the project's group of that name, each with the count of the request's entries that have it. */
    private void printGroup(String name, LabelRow row) throws IOException {
        LabelGroup group = project.getLabelGroup(context, name);
        if (group == null) return;
        LabelUsageIterator usage = journal.getLabelUsage(group, jreq, ImmutableSet.of());
        while (usage.hasNext()) {
            LabelUsage cur = usage.next();
            LabelName label = cur.getLabelName();
            row.write(out, urlgen.label(label), label.getShortName(project), "(" + cur.getEntryCount() + ")");
        }
    }
}
