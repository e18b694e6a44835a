/*
 * Builds and submits one received-mail entry from prepared MailEntryData in one pass. The static
 * process method applies the mail directives, submits any label changes first, and creates the
 * entry for the routed project. It then collects labels from recipient aliases and from header and
 * body rules, copies the content and directive settings, and submits. Every exception is captured
 * into a Result; temporary files are always removed and the data is closed. Success is judged only
 * by whether an entry id exists.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.mail.input.AliasLabelRule;
import com.bralatix.sdk.mail.input.HeaderLabelRule;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.edit.NewReceivedMailEntry_;
import core.traction.sdk.mail.MailboxReader;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.StringUtils;

/**
 * Driver responsible for processing a {@link MailEntryData} and creating a
 * {@link NewReceivedMailEntry} from it.
 *
 */
public final class MailEntryDataProcessor {
    /**
     * The pseudo-header name under which the message body is offered to header label rules.
     */
    public static final String BODY_HEADER_NAME = "body";

    /**
     * Success means an entry id is present, so error and id are independent: a result may carry an
     * error alongside an id, or neither.
     */
    public static final class Result {
        private final Exception error;
        private final TractionId createdEntryId;

        private Result(TractionId createdEntryId, Exception error) {
            this.createdEntryId = createdEntryId;
            this.error = error;
        }

        public final boolean wasSuccessful() {
            return (createdEntryId != null);
        }

        public final TractionId getCreatedEntryId() {
            return createdEntryId;
        }

        public final Exception getError() {
            return error;
        }
    }

    private final Context context;
    private final DirectiveDriver driver;
    private final MailEntryData mailEntryData;
    private final boolean serverMailbox;
    private final boolean useSendDateInJournal;

    private MailEntryDataProcessor(Context context, DirectiveDriver driver,
            MailEntryData mailEntryData, boolean serverMailbox, boolean useSendDateInJournal) {
        this.context = context;
        this.driver = driver;
        this.mailEntryData = mailEntryData;
        this.serverMailbox = serverMailbox;
        this.useSendDateInJournal = useSendDateInJournal;
    }

    /**
     * The instance exists only for this one call. The id is read after cleanup closes the data,
     * which relies on the entry object still being reachable through the mess field.
     */
    public static final Result process(Context context, DirectiveDriver driver,
            MailEntryData mailEntryData, boolean serverMailbox, boolean useSendDateInJournal) {
        MailEntryDataProcessor processor = new MailEntryDataProcessor(context, driver,
                mailEntryData, serverMailbox, useSendDateInJournal);
        Exception error = null;
        try {
            processor.process();
        } catch (Exception e) {
            error = e;
        } finally {
            // Cleanup runs on success and on failure, deleting the context's temporary files and
            // then those of the entry's attachments when an entry was created.
            cleanUpTempFiles(context, mailEntryData);
        }
        return new Result(processor.getNewRecordId(), error);
    }

    private static final void cleanUpTempFiles(Context context, MailEntryData mailEntryData) {
        FileUtil.deleteTemporaryFiles(context);
        if (mailEntryData.mess != null) {
            FileUtil.deleteTemporaryFiles(context, mailEntryData.mess.getAttachments());
        }
        mailEntryData.close();
    }

    /**
     * Null whenever processing failed before createNewReceivedMailEntry assigned the entry, for
     * example when no project was routed.
     */
    private final TractionId getNewRecordId() {
        if (mailEntryData.mess == null) {
            return null;
        }
        return mailEntryData.mess.getNewRecordId();
    }

    /**
     * The order matters. Raw headers must be on the entry before header matchers scan them.
     * Subject and collected labels are added afterwards, and directive overrides are applied last,
     * before the single submit.
     */
    private final void process()
            throws AuthenticationException, SubmitException, MessagingException {
        DirectiveData directiveData = driver.applyDirectives(context, mailEntryData);

        // these ASAP so if any other post fails, at least this goes through
        Collection<NewSingleReclassify> labelChangeOperations = directiveData
                .getLabelChangeOperations();
        // Each label change is submitted on its own, and a failure is only logged, so one bad
        // directive does not block the rest or the entry.
        if (labelChangeOperations != null) {
            for (NewSingleReclassify labelChangeOperation : labelChangeOperations) {
                try {
                    labelChangeOperation.submit();
                } catch (SubmitException e) {
                    Debug.logWarning(
                            Debug.mail,
                            e,
                            "Failed to execute label change operation via mail directive "
                                    + labelChangeOperation);
                }
            }
        }

        // Create actual entry
        mailEntryData.mess = createNewReceivedMailEntry(directiveData);
        // Alias labels go into the data's label set and reach the entry only when that set is
        // copied in below; a failure here skips the remaining aliases but not the post.
        try {
            // recipient aliases add labels to the entry
            processRecipientAliases(directiveData);
        } catch (Exception e) {
            Debug.logWarning(Debug.mail, e,
                    "There was an unexpected problem processing recipient aliases (processing will continue)");
        }
        // The sent date replaces the post date only for imported messages, and only when the
        // use_message_date setting is on.
        if (mailEntryData.imported) {
            if (useSendDateInJournal) {
                // imported messages may keep their sent date as the post date
                mailEntryData.mess.setRequestedPostDate(mailEntryData.sentDate);
            }
        }
        // Add user-readable headers (so they will be rendered in the entry).
        for (String hdrStr : com.bralatix.sdk.util.MailUtil.getRawHeaderLines(mailEntryData.origMsg)) {
            // These headers are what processHeaderMatcher later scans, so header rules only ever
            // see raw header lines taken from the original message.
            mailEntryData.mess.addEmailHeader(hdrStr);
        }
        mailEntryData.mess.setNewAttachments(mailEntryData.getAttachments());
        processHeaderMatchers(directiveData);
        // Subject is stored on the parts so that the title below is derived as literal text from
        // that value.
        mailEntryData.parts.setSubject(mailEntryData.subject);

        // Subject header is added after the header matchers have run.
        mailEntryData.mess.addEmailHeader("Subject: " + mailEntryData.subject);
        mailEntryData.mess.addLabels(mailEntryData.getLabels());
        processHeaderMatchersBody(directiveData);

        // the entry title is created from the subject
        mailEntryData.mess.setTitle(HtmlUtil.getLiteralText(mailEntryData.parts.getSubject()));

        mailEntryData.mess.setContent(mailEntryData.parts.getBody());
        // HTML bodies keep their own layout; plain text is marked for automatic wrapping.
        if (mailEntryData.isHTML) {
            // HTML content: no automatic line wrapping
            mailEntryData.mess.setAutomaticLineWrappingActive(false);
            mailEntryData.mess.setContentFormat(NewContentEntry.ContentFormat.HTML);
        } else {
            mailEntryData.mess.setAutomaticLineWrappingActive(true);
            mailEntryData.mess.setContentFormat(NewContentEntry.ContentFormat.TEXT);
        }
        // Each directive result overrides the entry only when present; a null leaves the defaults
        // from entry creation unchanged.
        List<NewRelationship> relationships = directiveData.getRelationships();
        if (relationships != null) {
            mailEntryData.mess.setRelationships(relationships);
        }
        Collection<TractionId> entryLabelIds = directiveData.getEntryLabels();
        if (entryLabelIds != null) {
            mailEntryData.mess.setEntryLabels(entryLabelIds);
        }
        EntryClass entryClass = directiveData.getEntryClass();
        if (entryClass != null) {
            mailEntryData.mess.setEntryClass(entryClass);
        }
        List<User> users = directiveData.getUsers();
        if (users != null) {
            ((NewReceivedMailEntry_) mailEntryData.mess).applyUserDirectives(users.iterator());
        }
        // A failed submit propagates out to the static process method, which records it as the
        // error; no entry id results.
        mailEntryData.mess.submit();
    }

    /**
     * With no target project the message cannot be routed, so this throws and the Result reports
     * no entry.
     */
    private final NewReceivedMailEntry createNewReceivedMailEntry(DirectiveData directiveData)
            throws AuthenticationException, NoMailEntryRoutingException {
        Project project = directiveData.getPostProject();
        if (project == null) {
            throw new NoMailEntryRoutingException();
        }
        return NewReceivedMailEntry_.createNewNormalReceivedMailEntry(context, project,
                directiveData.getReplyTarget(), filterContext(), mailEntryData.parts);
    }

    /**
     * Bundles the request context, original message, headers, import flag and mailbox kind for the
     * entry's filters.
     */
    private final FilterContext_ filterContext() {
        return new FilterContext_(context, mailEntryData.origMsg, mailEntryData.getEmailHeaders(),
                mailEntryData.imported, serverMailbox);
    }

    /**
     * The body may be null when parts hold none; every rule still runs on it, with no data object
     * passed. Each matching rule adds its label.
     */
    private final void processHeaderMatchersBody(DirectiveData directiveData) {
        /*
         * Treat the body (if there is one here) as if it is just another header
         * so that we can match with simple rules.
         */
        String body = mailEntryData.parts.getBody();
        List<? extends HeaderLabelRule> headerLabelRules = directiveData.getHeaderLabelRules();
        Debug.mailheader.println("Using header label rules (body): ", headerLabelRules);
        for (HeaderLabelRule rule : headerLabelRules) {
            try {
                if (rule.match(BODY_HEADER_NAME, body, null)) {
                    Debug.mailheader.println(" - Matched body header matcher ", rule, " -> ",
                            rule.getLabelString());
                    mailEntryData.addLabel(rule.getLabelString());
                }
            } catch (RuntimeException e) {
                // log and continue with the next rule
                Debug.logWarning(Debug.mailheader, e,
                        "Unexpected error processing header label rule (on body) " + rule);
            }
        }
    }

    /**
     * Rules are independent: an exception in one is logged and the loop continues with the next.
     */
    private final void processHeaderMatchers(DirectiveData directiveData) {
        List<? extends HeaderLabelRule> headerLabelRules = directiveData.getHeaderLabelRules();
        Debug.mail.println("Using header label rules (headers): ", headerLabelRules);
        for (HeaderLabelRule rule : headerLabelRules) {
            try {
                processHeaderMatcher(rule);
            } catch (Exception e) {
                // log and continue with the next rule
                Debug.logWarning(Debug.mailheader, e,
                        "Unexpected error processing header label rule " + rule);
            }
        }
    }

    /**
     * A rule adds its label at most once, on the first header that matches it. For example, a rule
     * matching both From and Reply-To stops at whichever comes first in the list.
     */
    private final void processHeaderMatcher(HeaderLabelRule rule) {
        for (Header header : mailEntryData.mess.getEmailHeaders()) {
            if (rule.match(header.getName(), header.getValue(), mailEntryData)) {
                mailEntryData.addLabel(rule.getLabelString());
                Debug.mail.println(" - Matched header ", header.getName(), " to ", rule, " -> ",
                        rule.getLabelString());
                break;
            }
        }
    }

    /**
     * To, Cc and Bcc are all checked, including any Bcc derived from the headers by the builder.
     */
    private final void processRecipientAliases(DirectiveData directiveData) {
        Debug.mailheader.println("Using aliases: ", directiveData.getAliasLabelRules());
        processRecipients(mailEntryData::addLabel, directiveData, mailEntryData.to);
        processRecipients(mailEntryData::addLabel, directiveData, mailEntryData.cc);
        processRecipients(mailEntryData::addLabel, directiveData, mailEntryData.bcc);
    }

    /**
     * Returns early on an empty address list or when no alias rules exist. Otherwise, for each
     * address, every matching rule adds its label, so one address can yield several labels.
     */
    private final void processRecipients(Consumer<String> addLabel, DirectiveData directiveData,
            List<Address> addresses) {
        if (CollectionsUtil.isNullOrEmpty(addresses)) {
            return;
        }

        List<AliasLabelRule> rules = directiveData.getAliasLabelRules();
        if (rules.isEmpty()) {
            return;
        }

        for (Address address : addresses) {
            // here address will be foo@bar.com or Foo User <foo@bar.com> or possibly something else
            String fullAddressSpec = address.toString();
            String useAddress;
            // Only InternetAddress yields the bare address; other types are compared in their full
            // string form.
            if (address instanceof InternetAddress) {
                useAddress = ((InternetAddress) address).getAddress(); // obtains localpart@domain
            } else {
                // falls back but will likely not match alias rules
                useAddress = fullAddressSpec;
            }
            String possibleUserName = MailboxReader.parseUserFromAddress(fullAddressSpec);

            for (AliasLabelRule rule : rules) {
                if (matches(rule, possibleUserName, useAddress)) {
                    Debug.mailheader.println(" - Matched recipient ", rule);
                    addLabel.accept(rule.getLabel());
                }
            }
        }
    }

    private final boolean matches(AliasLabelRule rule, String possibleUserName, String useAddress) {
        String recipient = rule.getRecipient();

        if (recipient.indexOf('@') != -1) {
            // Compare recipients as is.
            if (Objects.equals(recipient, useAddress)) {
                return true;
            }
        }

        // Compare userName only
        if (Objects.equals(recipient, possibleUserName)) {
            return true;
        }

        // wildcard
        if ("*".equals(StringUtils.trimToEmpty(recipient))) {
            return true;
        }

        return false;
    }
}
