package tsi.sdk.view.mbox;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.SmtpMessage;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.mail.Header;

import org.apache.commons.lang3.StringUtils;

import tsi.config.MimeTypeManager;

/**
 * MboxEntry exports Traction entries in mbox format, readable by
 * standard mail programs.
 * 
 * In short:
 *  - Each entry becomes a message; its title is the subject and its items are the body.
 *  - Any headers stored with the entry are output to the mbox.
 *  - Labels are included with the subject and body, and as extra headers.
 */
@Deprecated
public class MboxEntry extends AbstractPrinter {

    // Which transformer should be used for plain text?
    private static final String USE_TRANSFORMER = "textonly_email_xf";
    
    // Sender used when the entry has no "From:" header.
    private static final String DEFAULT_FROM = "unspecified@unspecified";

    // Display format for the exported entries.
    private static final EntryFormat MBOX_ENTRY_FORMAT = new EntryFormat() {

        /**
         * Show every item.  Unlike regular traction views, mbox
         * can include hidden content.
         */
        @Override
        public Set<? extends Item.DisplayOption> getItemDisplayOptions(CJournalRequest jrequest, Item item) {
            // Every item is shown, including hidden ones.
            return EnumSet.of(Item.StandardDisplayOption.SHOW);
        }

    };


    // Results will be streamed here.
    TractionOutputStream out;

    // Transformer for viewable content.
    Transformer textOnly;

    // Request for the journal entries to include in the mail file.
    JournalRequest jreq;

    
    private final boolean fullyQualify;

    private final boolean includeLabels;

    private final boolean includeTractionID;

    private final boolean includeQuotations;

    
    // Escape ampersands inside anchor tags in the HTML.
    public static final String escapeAmpsInURLs(final String input) {
        // A null input comes back as null.
        if (input == null) {
            return input;
        }
        final char[] chars = input.toCharArray();
        final int charCount = chars.length;
        // Each '&' inside an anchor tag grows to five characters, so five times the input length
        // is the most the output can need; "a&b" inside a tag becomes "a&amp;b".
        final char[] result = new char[charCount * 5];
        int resultIndex = 0;
        for (int i = 0; i < charCount; i ++) {
            // look for an anchor start.
            if (i + 2 < charCount && chars[i] == '<' && (chars[i + 1] == 'a' || chars[i + 1] == 'A') && chars[i + 2] == ' ') {
                // Found the tag-opening, copy it.
                result[resultIndex ++] = chars[i];
                result[resultIndex ++] = chars[i + 1];
                result[resultIndex ++] = chars[i + 2];
                // Skip the three copied characters so the inner loop starts on the tag's
                // attributes; it stops on the '>', which the copy below then writes.
                i += 3;
                // continue until the end of the tag.
                // An '&' already written as "&amp;" (e.g. by the link token's template) is kept.
                for (; i < charCount && chars[i] != '>'; i ++) {
                    if (chars[i] == '&' && !input.startsWith("amp;", i + 1)) {
                        result[resultIndex ++] = '&';
                        result[resultIndex ++] = 'a';
                        result[resultIndex ++] = 'm';
                        result[resultIndex ++] = 'p';
                        result[resultIndex ++] = ';';
                    } else {
                        result[resultIndex ++] = chars[i];
                    }
                }
            }
            // Copy the current character (or the closing '>' of an anchor tag).
            if (i < charCount) {
                result[resultIndex ++] = chars[i];
            }
        }
        // Only the filled part of the buffer becomes the result.
        return String.copyValueOf(result, 0, resultIndex);
    }
    

    private final boolean includeLabels() {
        return includeLabels;
    }

    private final boolean formatLabelsWithPlus() {
        return true;
    }

    private final boolean includeTractionID() {
        return includeTractionID;
    }

    private final boolean includeQuotations() {
        return includeQuotations;
    }

    public MboxEntry(final ViewAssembly assembly) {
        super(assembly);
        Debug.mail.println("MboxEntry: init");

        // Should be configurable interface, not hardcoded constants.
        try {
            out = context.getOutputStream();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        textOnly = Transformer.getTransformer(USE_TRANSFORMER);
        context.getResponse().setContentType(MimeTypeManager.MIME_TYPE_PLAIN_TEXT);

        // Copy the default request, showing all items and skipping entry types 1 to 5.
        jreq = context.getDefaultJournalRequest().copy();
        jreq.setFullyQualifyLinks(true);
        jreq.setEntryFormat(MBOX_ENTRY_FORMAT);

        // Entries of types 1 to 5 are left out of the export.
        jreq.addConjunctionOrSetCustomFilter(entry -> {
                    switch (entry.getEntryType()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        return false;
                    default:
                        return true;
                    }
                });
         
        
        // The changed request also becomes the default, so other printers in this view work from
        // the same filter and format.
        context.setDefaultJournalRequest(jreq);
        this.view().setMainJournalRequest(jreq);

        
        
        
        // Some parameters switch on when present and others when absent: labels and quotations
        // stay on unless their parameter is given, while IDs and full label names need theirs.
        includeLabels = context.getUrl().getParameter("mboxshowlabels") == null;
        includeTractionID = context.getUrl().getParameter("mboxshowtractionids") != null;
        includeQuotations = context.getUrl().getParameter("mboxhidequotations") == null;
        fullyQualify = context.getUrl().getParameter("mboxfullyqualifylabels") != null;

    }

    /**
     * Format a label for the subject, body or headers, quoting it if it contains a space.
     */
    public String formatLabel(final String label) {
        String ret;
        // Only a space decides the quoting; other characters pass through unchanged.
        final int spaceIndex = label.indexOf(' ');
        if (spaceIndex == -1) {
            ret = label;
        } else {
            // The text from the second character on is quoted, so a label passed in as ":my label"
            // comes out as :"my label", and with the plus prefix as +:"my label".
            ret = ":\"" + label.substring(1) + "\"";
        }
        if (formatLabelsWithPlus()) {
            ret = "+" + ret;
        }
        return ret;
    }

    private String formatLabelsFull(final LabelIterator labels) {
        // Full names go in without the colon, so the first character is dropped if the name has a
        // space.
        return StringUtil.join(Iterators.transform(labels, label -> formatLabel(label.getLabelName().getName())), ' ');
    }

    private String formatLabelsLocal(final LabelIterator labels) {
        // A colon goes before the local name, so formatLabel's substring(1) drops exactly that
        // colon when the name has a space.
        return StringUtil.join(Iterators.transform(labels, label -> formatLabel(":" + label.getLabelName().getLocalName())), ' ');
    }

    public String formatLabels(final LabelIterator labels, final boolean fullyQualify) {
        if (fullyQualify) {
            return formatLabelsFull(labels);
        } else {
            return formatLabelsLocal(labels);
        }
    }

    // Ideally this would be a transform to whatever XML format would be suitable.
    public final String wrapInHTML(final String body) {
        final StringBuilder wrapped = new StringBuilder();
        final String stylesheet = SimpleProperties.loadString(context.getViewAssembly().getSkin().getConfiguration(), "stylesheet",
                "a { text-decoration: none} .mailquote { border-left: #0000cc 1px solid; margin-left: 5px; margin-right: 0px; padding-left: 5px; margin-bottom: 0; font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 10pt } .heading { color: #666699; font-style: normal; font-family: Arial, Helvetica, sans-serif; font-size: 8pt } .author { font-weight: bold; color: #669966 } .title {  font-weight: bold } .entry { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 10pt }");
        wrapped.append("<html><head><title></title><style type=\"text/css\"><!-- ").append(stylesheet).append("--></style></head><body bgcolor=\"#FFFFFF\" link=\"#666699\">");
        wrapped.append(body);
        wrapped.append("</body></html>");
        return wrapped.toString();
    }

    private String formatCommentQuote(Item item, final HashSet<TractionId> seen) {
        String ret = "";
        // The seen set stops comment chains that loop back from being quoted again and again; an
        // item already seen adds nothing.
        if (!seen.contains(item.getTractionId())) {
            try {
                seen.add(item.getTractionId());
                ret = "<p>";
                ret += "<blockquote class=mailquote>";
                if (item.getEntry().isComment()) {
                    // The quote for the comment's own target goes inside this blockquote, so older
                    // quotes nest deepest.
                    ret += this.formatCommentQuote(item.getEntry().getCommentTarget(), seen);
                }

                ret += "<span class=\"heading\">In <span class=\"title\">";
                if (this.includeTractionID()) {
                    ret += item.getEntry().getTractionId().toString() + ": ";
                }
                ret += item.getEntry().getTitleItem().getContent() + ",</span> <span class=\"author\">";
                String name = item.getEntry().getAuthor().getFullName();
                if (StringUtils.isBlank(name)) {
                    name = item.getEntry().getAuthor().toString();
                }

                ret += name;
                ret += " </span>wrote:</span></span><br>";

                // A quoted title is swapped for the entry's lead item when one exists, so the
                // quote shows body text.
                if (item.isTitle() && item.getEntry().getLeadItem() != null) {
                    // Quote the body instead of the title.
                    item = item.getEntry().getLeadItem();
                }
                ret += item.getContent();
                ret += "</blockquote></p>";
            } catch (final Exception e) {
                Debug.mail.println("Couldn't print item commented on in comment.");
                ret = "";
            }
        }
        return ret;
    }

    private String getEmailBody(final Entry msg) throws IOException {
        final StringBuilder ret = new StringBuilder();

        if (msg.isComment() && this.includeQuotations()) {
            final HashSet<TractionId> seen = new HashSet<TractionId>();
            // The entry itself is marked seen first, so a chain that leads back to it stops there.
            seen.add(msg.getTractionId());
            ret.append(this.formatCommentQuote(msg.getCommentTarget(), seen));
        }

        final ItemIterator items = msg.getItems();
        // Skip the title item; it is used as the subject.
        items.next();
        while (items.hasNext()) {
            final Item cur = items.next();
            ret.append("<div class=\"item\" style=\"margin-bottom: 1em;\" >");

            ret.append(cur.getContent());
            if (this.includeLabels()) {
                ret.append(" ").append(this.formatLabels(cur.getLabels().getNormal(), this.fullyQualify));
            }
            ret.append("</div>");
            // Blank lines go only between items, never after the last one.
            if (items.hasNext()) {
                ret.append("\n\n");
            }
        }

        // Ampersands in anchors are escaped before the HTML wrapper is added, so the stylesheet
        // text is left alone.
        return wrapInHTML(escapeAmpsInURLs(ret.toString()));
    }

    // Print an entry to the output stream as an mbox message.
    @Override
    public void printEntry(final Entry msg) throws IOException {
        Debug.mail.println("MboxEntry: printEntry");
        Debug.mail.println(msg.toString());

        try {
            // Create a mail:
            final SmtpMessage mailMsg = context.getSdkFactory().createAutomaticallyGeneratedSmtpMessage();

            // Set the subject.  
            mailMsg.setSubject((includeTractionID() ? msg.getTractionId().toString() + ": " : "")
                    + msg.getTitleItem().getContent()
                    + (includeLabels() ? " " + formatLabels(msg.getTitleItem().getLabels().getNormal(), fullyQualify) : ""));

            // Set the body.
            final String entryHtml = getEmailBody(msg);
            mailMsg.setBodyHtml(entryHtml);
            // The plain text part is made from the finished HTML, so it carries the same quotes
            // and labels.
            final String entryText = textOnly.transform(entryHtml);
            mailMsg.setBodyText(entryText);

            // Add attachments.
            AttachmentIterator attachments = msg.getInlineImages();
            // Inline image IDs are kept so the later pass over all attachments does not add them a
            // second time.
            final HashSet<TractionId> inlineImageIds = new HashSet<>();

            while (attachments.hasNext()) {
                final Attachment attachment = attachments.next();
                inlineImageIds.add(attachment.getTractionId());
                mailMsg.addAttachment(attachment, true);
            }

            attachments = msg.getAttachments();
            while (attachments.hasNext()) {
                final Attachment attachment = attachments.next();
                if (!inlineImageIds.contains(attachment.getTractionId())) {
                    mailMsg.addAttachment(attachment, false);
                } else {
                    Debug.mail.println("(already added inline image " + attachment.getTractionId() + ")");
                }
            }

            // Add headers.
            String from = DEFAULT_FROM;
            String date = null;
            final EmailHeaders headers = msg.getEmailHeaders();
            for (final Header header : headers) {
                Debug.mail.println(MailUtil.headerToString(header));
                mailMsg.addHeader(header);
                // Header names are compared without regard to case; if a name repeats, the last
                // value wins.
                if (header.getName().equalsIgnoreCase("From")) {
                    from = header.getValue();
                }
                if (header.getName().equalsIgnoreCase("Date")) {
                    date = header.getValue();
                }
            }
            
            // Force a "To:" header if the entry did not have one.
            if (!headers.hasHeader("To")) {
                mailMsg.addRecipient(
                    msg.getTractionId().getProject().toString() + "@unspecified",
                    Message.SupportedRecipientType.TO);
            }

            // Force a "From:" header if the entry did not have one.
            final String author = msg.getAuthor().getFullName();
            // When the entry has its own From header it was already copied above, so only a
            // missing one is created here.
            if (!headers.hasHeader("From")) {
                mailMsg.setFrom((StringUtils.isNotBlank(author) ? author : "") + " <" + msg.getAuthor().getName() + ">");
            }
            mailMsg.addHeader(new Header("X-Traction-Author", (author != null ? author : "") + " <" + msg.getAuthor().getName() + ">"));
            mailMsg.addHeader(new Header("X-Traction-AuthorID", String.valueOf(msg.getAuthor().getId())));
            mailMsg.addHeader(new Header("X-Traction-ID", msg.getTractionId().toString()));
            mailMsg.addHeader(new Header("X-Traction-FQID", String.valueOf(msg.getTractionId().getFqid())));
            mailMsg.addHeader(new Header("X-Traction-Labels", formatLabelsFull(msg.getAllLabels().getNormal())));
            mailMsg.addHeader(new Header("X-Traction-Local-Labels", formatLabelsLocal(msg.getAllLabels().getNormal())));

            // Print the message to an mbox.
            final Date entryDate = msg.getDate();
            // This is the mbox separator line, using the stored From value or the default sender.
            // It must come before the message.
            out.println("From " + from + "  " + entryDate.toString());
            if (date == null) {
                // A Date header is added only when the entry lacks one, and it uses the same date
                // as the separator line.
                mailMsg.addHeader(new Header("Date", entryDate.toString()));
            }
            mailMsg.writeTo(out);
            // A blank line after each message marks where it ends before the next separator.
            out.println("");
        } catch (final IOException e) {
            Debug.mail.println("View cancelled.  Stop the presses!");
            throw e;
        } catch (final Exception e) {
            Debug.logError(e, "Failed to render mbox format for " + msg);
        }
    }

    // Nothing to print.
    @Override
    public void printDateSeperator(Date date) throws IOException {
        // Nothing.
    }

    // Nothing to print.
    @Override
    public void printAfterEntries() throws IOException {
        // Nothing.
    }

}
