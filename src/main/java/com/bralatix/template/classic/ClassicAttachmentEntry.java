package com.bralatix.template.classic;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.view.html.attachmentEntry;

/**
 * Printer of the attachments page (type attach, the classic header's and footer's "attachments" link): a row of
 * tsi.view.html.attachmentEntry for each attachment of the entries the view prints, with its entry's author, date,
 * time and title.
 */
@Deprecated
public class ClassicAttachmentEntry extends AbstractPrinter {

    private final PrintWriter out;
    private final TractionUrlGenerator urlgen;
    private final ViewGenUtil util;
    private final attachmentEntry rows = new attachmentEntry();

    public ClassicAttachmentEntry(ViewAssembly assembly) {
        super(assembly);
        out = context.getWriter();
        urlgen = context.getUrl().getUrlGenerator();
        util = context.getViewGenUtil();
    }

    @Override
    public void printBeforeEntries() throws IOException {
        rows.writeStartPage(out);
        rows.writeHeader(out);
    }

    @Override
    public void printEntry(Entry msg) throws IOException {
        AttachmentIterator attachments = msg.getAttachments();
        while (attachments.hasNext()) {
            Attachment attachment = attachments.next();
            new attachmentEntry(attachment.getFilename(), attachment.getURL(urlgen), msg.getAuthor().getName(),
                    util.getDateFormat().format(msg.getDate()), urlgen.centerOnDate(msg.getDate()),
                    util.getTimeFormat().format(msg.getDate()), msg.getTitleItem().getContent(), msg.getTitleURL(urlgen))
                    .writeEntry(out);
        }
    }

    @Override
    public void printAfterEntries() throws IOException {
        rows.writeEndPage(out);
        out.println();
    }
}
