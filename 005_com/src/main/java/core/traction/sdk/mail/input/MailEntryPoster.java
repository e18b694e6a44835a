/*
 * Handles mail messages one at a time by turning each into a journal entry. canHandle records
 * whether the server accepts mail and stores that in two flags; handleMessage checks those flags
 * and then builds the data through MailEntryDataBuilder. If the builder reports a fatal error, the
 * message is bounced and saved to the dead-letter store; otherwise the data goes to the subclass.
 * The subclass is expected to call createEntryFromMailEntryData, which runs the post as the
 * message author in the current thread. Messages not in import mode are flagged deleted only after
 * handling finishes without a runtime exception.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.edit.IgnoreMailMessageException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.event.UserActivityEvent;
import core.traction.journal.atom.User_;
import core.traction.sdk.mail.MailboxReader;
import core.traction.sdk.mail.MessageHandler;
import core.traction.util.task.RequestTaskService;

import java.io.IOException;
import java.util.Collections;
import java.util.Objects;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import tsi.admin.ServerAdmin;

/**
 * Message handler that creates entries from received mail.
 *
 */
public abstract class MailEntryPoster implements MessageHandler {
    /**
     * The default error handler, used for messages the builder could not parse: it bounces them
     * and stores them in the dead-letter store.
     */
    private static final class StandardReceivedMessageErrorHandler implements
            ReceivedMessageErrorHandler {
        private static final ReceivedMessageErrorHandler createInstance() {
            return new StandardReceivedMessageErrorHandler();
        }

        @Override
        public void handleError(MailEntryData mailEntryData, Exception exception, String reason) {
            ReceivedMessageErrorUtil.bounceAndSaveInDeadLetter(mailEntryData, exception, reason);
        }
    }

    /**
     * A request task that runs the post inside the author's request context, so entry creation and
     * the activity event see that user as the current user.
     */
    private final class ResumePostData implements RequestTask {
        private final MailEntryData mailEntryData;

        private ResumePostData(MailEntryData mailEntryData) {
            this.mailEntryData = mailEntryData;
        }

        @Override
        public final void execute(Context context) {
            TractionId resultId = resumePost(context, mailEntryData);
            if (resultId != null) {
                Debug.mailthread.println("Forked mail entry posting: ", resultId);
            }
        }

        /**
         * Logging is wrapped in its own try because reading the author for the message could
         * itself fail; any such failure is printed to the debug log instead of being thrown.
         */
        @Override
        public final void onError(Exception e) {
            try {
                Debug.logError(e, "Failed to create new emailed entry from "
                        + Objects.toString(mailEntryData.getAuthor(), "(NONE)"));
            } catch (Exception x) {
                x.printStackTrace(Debug.log);
            }
        }

        @Override
        public final String getId() {
            return "resumemailpost";
        }
    }

    private final MailboxReader reader;
    private final DirectiveDriver driver;

    /**
     * These flags are shared between canHandle and ensureReady: testedReady records that readiness
     * was checked at least once, and mustBailEarly holds the result of the latest check.
     */
    private boolean testedReady = false;
    private boolean mustBailEarly = false;

    private final boolean serverMailbox;
    /**
     * Read once at construction from the server property use_message_date, which defaults to
     * false. Changing the property afterwards does not affect an existing poster.
     */
    private final boolean useSendDateInJournal;
    private final ReceivedMessageErrorHandler errorHandler;

    public MailEntryPoster(MailboxReader reader, DirectiveDriver driver, boolean serverMailbox) {
        this.reader = reader;
        this.driver = driver;
        this.serverMailbox = serverMailbox;
        this.useSendDateInJournal = SimpleProperties.loadBoolean(
                ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
                "use_message_date", false);
        this.errorHandler = StandardReceivedMessageErrorHandler.createInstance();
    }

    /**
     * Each call resets and recomputes the bail flag, so a poster that bailed can become ready
     * again. Mode 1 skips the email-disabled check, but the read-only and restricted checks apply
     * in every mode. For example, an import on a read-only journal still returns false.
     */
    @Override
    public boolean canHandle() {
        testedReady = true;
        mustBailEarly = false;

        // reader mode 1 is the import mode
        if (reader.getMode() != 1 &&
            ServerAdmin.getServerDataInterpreter().getEmailDisabled()) {
            Debug.mailthread.print("Email disabled. Skipping check.");
            mustBailEarly = true;
        }

        if (!mustBailEarly) {
            if (ServerAdmin.isReadOnlyJournal()) {
                Debug.mailthread
                        .println("This journal is read only; can not append email to it.  Leaving email in mailbox.");
                mustBailEarly = true;
            } else if (ServerAdmin.isRestrictedReadOnly()) {
                Debug.mailthread.println("Not processing mailbox due to: ",
                        ServerAdmin.getRestrictedReadOnlyReason());
                mustBailEarly = true;
            }
        }

        if (mustBailEarly)
            return false;

        return true;
    }

    @Override
    public void preProcess() {
        if (useSendDateInJournal) {
            Debug.mail.println("WILL USE MESSAGE'S DATE INSTEAD OF TODAY'S DATE");
        }
    }

    @Override
    public void handleMessage(Message msg) throws MessagingException, IOException {
        // Throws IllegalStateException if the latest readiness check failed, so a caller that
        // skipped canHandle still cannot post into a read-only journal.
        ensureReady();
        boolean imported = reader.getMode() == 1;

        // The message must be a MimeMessage; any other Message type fails on this cast before any
        // data is created.
        MailEntryDataBuilder builder = MailEntryDataBuilder.createInstance((MimeMessage) msg,
                imported);

        MailEntryData mailEntryData = builder.getMailEntryData();

        try {
            // A builder failure sends the message to the error handler with no reason text. The
            // data is then closed here, because it is never handed to a subclass that would close
            // it.
            if (builder.hadFatalException()) {
                errorHandler.handleError(mailEntryData, builder.getFatalException(), null);
                mailEntryData.close();
            } else {
                handleMailEntryData(mailEntryData);
            }
        } catch (RuntimeException e) {
            IOUtil.close(mailEntryData);
            Debug.logError(e, "Failed to process emailed entry from "
                    + Objects.toString(mailEntryData.getAuthor(), "(NONE)"));
            throw e;
        }

        // Imported messages are left in place; all other handled messages are marked deleted on
        // the server.
        if (!imported) {
            // The message shall be deleted
            msg.setFlags(new Flags(Flags.Flag.DELETED), true);
        }
    }

    @Override
    public boolean done() {
        // Processing stops once the subclass reports that its message limit has been reached.
        return hitMax();
    }

    /**
     * Subclasses decide what to do with successfully built data, usually by calling
     * createEntryFromMailEntryData, which also closes it.
     */
    protected abstract void handleMailEntryData(MailEntryData mailEntryData);

    protected abstract boolean hitMax();

    /**
     * Runs a readiness check only if none has happened yet; an earlier check result is reused as
     * it stands.
     */
    private final void ensureReady() {
        if (!testedReady) {
            // just trigger the built in state
            canHandle();
        }
        if (mustBailEarly) {
            throw new IllegalStateException(
                    "Caller to MailEntryPoster handleMessage must first ensure the MailEntryPoster is ready to post.");
        }
    }

    /**
     * The finally block closes the data whether or not posting throws.
     */
    protected final void createEntryFromMailEntryData(MailEntryData mailEntryData) {
        try {
            modifyMailEntryData(mailEntryData);
            forkAsUserForPost(mailEntryData);
        } finally {
            IOUtil.close(mailEntryData);
        }
    }

    private final void modifyMailEntryData(MailEntryData mailEntryData) {
        // No implementation at this time
    }

    /**
     * The meter covers the whole forked post, including directive handling and entry submission,
     * and is ended even when posting throws.
     */
    private final void forkAsUserForPost(MailEntryData mailEntryData) {
        long meter = Meter.emailReadProcessMessage.start();
        try {
            forkAsUserForPostImpl(mailEntryData);
        } finally {
            Meter.emailReadProcessMessage.end(meter);
        }
    }

    private final void forkAsUserForPostImpl(MailEntryData mailEntryData) {
        // ResumePostData runs synchronously as the message author, using the read-write form
        // action. The initiator attribute marks the request as a mail post.
        Debug.log.println(
                "Processing a message from " + mailEntryData.getSenderAddress() + " (author: "
                        + mailEntryData.getAuthor() + ").");

        // Task that runs the actual post
        ResumePostData data = new ResumePostData(mailEntryData);

        // run in the current thread as the author
        RequestTaskService.runInCurrentThreadAsUser(data, mailEntryData.getAuthor(),
                TractionUrlGenerator.getReadWriteFormAction(),
                Collections.singletonMap("initiator", "mail-entry-post"));
    }

    /**
     * Returns the created entry id, or null when no entry was made. The activity event fires in
     * both cases because the author did send mail.
     */
    private final TractionId resumePost(Context context, MailEntryData mailEntryData) {
        MailEntryDataProcessor.Result result = MailEntryDataProcessor.process(context, driver,
                mailEntryData, serverMailbox, useSendDateInJournal);
        if (result.wasSuccessful()) {
            handleSuccess(context, mailEntryData, result);
        } else {
            handleFailure(context, mailEntryData, result);
        }
        fireUserActivityEvent(context);
        return result.getCreatedEntryId();
    }

    /**
     * Import and normal receipt log to different channels. A result can count as successful and
     * still carry an exception, which is logged here only as a warning.
     */
    private final void handleSuccess(Context context, MailEntryData mailEntryData,
            MailEntryDataProcessor.Result result) {

        if (mailEntryData.imported) {
            Debug.err.println("Successfully imported " + mailEntryData.mess + " from the email message " + mailEntryData + ".");
        } else {
            Debug.log.println("Successfully added " + mailEntryData.mess + " from the email message " + mailEntryData + ".");
        }

        Exception e = result.getError();
        if (e != null) {
            Debug.logWarning(Debug.mail, e, "There was a non-fatal exception while creating "
                    + mailEntryData.mess + " via email");
        }
    }

    /**
     * Full headers are dumped only when mail debugging is enabled. An IgnoreMailMessageException
     * means the message is dropped silently; any other failure bounces it and stores it in the
     * dead-letter store with the error text as the reason.
     */
    private final void handleFailure(Context context, MailEntryData mailEntryData,
            MailEntryDataProcessor.Result result) {

        Exception error = result.getError();
        if (Debug.mail.enabled()) {
            Debug.logInfo(Debug.mail, error, "No entry was created from the email message "
                    + mailEntryData);
            Debug.mail.println("Complete headers: " + mailEntryData.dumpHeadersAsText());
        }

        if (error instanceof IgnoreMailMessageException) {
            Debug.logInfo(error, "The message " + mailEntryData
                    + " is being ignored, and will be discarded with no further action");
            return;
        }

        ReceivedMessageErrorUtil.bounceAndSaveInDeadLetter(mailEntryData, error, error.toString());
    }

    /**
     * Records activity only for active named accounts, and only when the server tracks account
     * activity. A runtime failure here is logged and does not undo the post.
     */
    private final void fireUserActivityEvent(Context context) {
        User_ user = (User_) context.getUser();

        try {
            if (user.isNamedAccount() && user.isActive()
                    && ServerAdmin.getServerDataInterpreter().trackUserAccountActivity()) {
                ServerAdmin.events
                        .post(new UserActivityEvent((User_) context.getUser(), context.getTodaysDate()));
            }
        } catch (RuntimeException e) {
            Debug.logWarning(Debug.mail, e,
                    "Failed to mark the user " + user + " active as of the date of this email receipt");
        }

    }
}
