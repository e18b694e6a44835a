/*
 * Turns each received MIME message into mail entry data and posts it as an entry on behalf of the
 * message's author. canHandle checks whether email is disabled, the journal is read-only or it is
 * in restricted read-only mode, and records the outcome in two flags. handleMessage re-reads those
 * flags through ensureReady, so it throws while the poster must bail. Subclasses decide in
 * handleMailEntryData what to do with each parsed message and in hitMax when to stop.
 * createEntryFromMailEntryData runs the posting as the author through a ResumePostData request
 * task and then closes the data; results are logged, failures are bounced and dead-lettered unless
 * ignored, and a user activity event may be fired.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.edit.IgnoreMailMessageException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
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
 * Turns received mail messages into MailEntryData and posts the resulting entries as the
 * message's author, handling errors along the way.
 */
public abstract class MailEntryPoster implements MessageHandler
{
	/**
	 * Request task wrapping one message's data. execute posts it through resumePost using the
	 * task's context; onError logs the failure, and any exception raised while logging is printed
	 * to Debug.log so onError itself does not throw.
	 */
	private final class ResumePostData
	implements RequestTask
	{
		private final MailEntryData mailEntryData;

		private ResumePostData(MailEntryData mailEntryData)
		{
			this.mailEntryData = mailEntryData;
		}

	    @Override
		public final void execute(Context context)
		{
			TractionId resultId = resumePost(context, mailEntryData);

            if (resultId != null)
                Debug.mailthread.println("Forked mail entry posting: ", resultId);
		}

	    @SuppressWarnings("boxing")
	    @Override
		public final void onError(Exception e)
		{
	        try
	        {
	            Debug.logError(e, "Failed to create new emailed entry from " + Objects.toString(mailEntryData.getAuthor(), "(NONE)"));
	        }
	        catch (Exception x)
	        {
	            x.printStackTrace(Debug.log);
	        }
		}

		@Override
		public final String getId()
		{
			return "resumemailpost"; //$NON-NLS-1$
		}
	}

	private final MailboxReader reader;

	private final DirectiveDriver driver;

	/**
	 * Set by canHandle, so ensureReady runs the readiness checks itself only when handleMessage is
	 * called before any canHandle.
	 */
	private boolean testedReady = false;

	/**
	 * True when the last canHandle found a reason not to post; while set, ensureReady throws
	 * IllegalStateException.
	 */
	private boolean mustBailEarly = false;

	/**
	 * Passed unchanged to MailEntryDataProcessor.process for every message.
	 */
	private final boolean serverMailbox;

    private final boolean useSendDateInJournal;

    private final ReceivedMessageErrorHandler errorHandler;

	public MailEntryPoster(MailboxReader reader, DirectiveDriver driver, boolean serverMailbox)
	{
		this.reader = reader;
		this.driver = driver;
		this.serverMailbox = serverMailbox;

		// Read once, from the server property "use_message_date" with a default of false; the
		// field is final, so later property changes do not reach this instance.
		useSendDateInJournal = SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "use_message_date", false); //$NON-NLS-1$
		errorHandler = StandardReceivedMessageErrorHandler.createInstance();
	}

	@Override
	public boolean canHandle()
	{
        testedReady = true;
        // Cleared on every call so an earlier bail does not persist once the blocking condition is
        // gone.
        mustBailEarly = false;

	    // mode 1 is the import mode, which runs even when email is disabled
	    if (reader.getMode() != 1 && ServerAdmin.getServerDataInterpreter().getEmailDisabled())
        {
            Debug.mailthread.print("Email disabled. Skipping check.");
            mustBailEarly = true;
        }

	    // Read-only checks run only when email was not found disabled, so at most one skip reason
	    // is logged.
	    if (!mustBailEarly)
	    {
    	    if (ServerAdmin.isReadOnlyJournal())
    	    {
    	        Debug.mailthread.println("This journal is read only; can not append email to it.  Leaving email in mailbox.");
    	        mustBailEarly = true;
    	    }
    	    else if (ServerAdmin.isRestrictedReadOnly())
    	    {
    	        Debug.mailthread.println("Not processing mailbox due to: ", ServerAdmin.getRestrictedReadOnlyReason());
    	        mustBailEarly = true;
    	    }
	    }

	    if (mustBailEarly)
	        return false;

	    return true;
	}

    @Override
    public void preProcess()
    {
        if (useSendDateInJournal)
            Debug.mail.println("WILL USE MESSAGE'S DATE INSTEAD OF TODAY'S DATE");
    }

    @Override
    public void handleMessage(Message msg)
    throws MessagingException, IOException
    {
    	ensureReady();

    	// Import mode is passed to the builder and also keeps the message in the mailbox, because
    	// only non-imported messages are flagged DELETED below.
    	final boolean imported = reader.getMode() == 1;

		MailEntryDataBuilder builder = MailEntryDataBuilder.createInstance((MimeMessage) msg, imported);
		MailEntryData mailEntryData = builder.getMailEntryData();

		// A RuntimeException from the handler closes the data, is logged and rethrown, so the
		// message below is not flagged for deletion.
		try
		{
            // A fatal parse error bypasses the subclass entirely: the message is bounced and
            // dead-lettered with a null reason, and the message is still flagged for deletion
            // afterwards.
            if (builder.hadFatalException())
            {
                errorHandler.handleError(mailEntryData, builder.getFatalException(), null);
                mailEntryData.close();
            }
            else
            {
                handleMailEntryData(mailEntryData);
            }
		}
		catch (RuntimeException e)
		{
		    IOUtil.close(mailEntryData);
		    Debug.logError(e, "Failed to process emailed entry from " + Objects.toString(mailEntryData.getAuthor(), "(NONE)"));
		    throw e;
		}

		// Reached only when no RuntimeException escaped; the DELETED flag marks the message for
		// removal when the folder is expunged.
		if (!imported)
			msg.setFlags(new Flags(Flags.Flag.DELETED), true);
    }

	@Override
	public boolean done()
	{
	    return hitMax();
	}

	protected abstract void handleMailEntryData(MailEntryData mailEntryData);

	protected abstract boolean hitMax();

	/**
	 * Lets handleMessage work without a prior canHandle, but refuses to post when the checks
	 * failed.
	 */
	private final void ensureReady()
	{
		if (!testedReady)
			canHandle();

		if (mustBailEarly)
			throw new IllegalStateException("Caller to MailEntryPoster handleMessage must first ensure the MailEntryPoster is ready to post."); //$NON-NLS-1$
	}

	/**
	 * Closes the data in finally even if posting throws, so a subclass that calls this hands over
	 * ownership of the data and must not use it afterwards.
	 */
	protected final void createEntryFromMailEntryData(MailEntryData mailEntryData)
	{
		try
		{
			modifyMailEntryData(mailEntryData);
			forkAsUserForPost(mailEntryData);
		}
		finally
		{
		    IOUtil.close(mailEntryData);
		}
	}

	private final void modifyMailEntryData(MailEntryData mailEntryData)
	{
		// no-op
	}

    private final void forkAsUserForPost(MailEntryData mailEntryData)
    {
        // Times the posting under Meter.emailReadProcessMessage; try-with-resources closes the
        // timer even when posting throws.
        try (Resource runningTimer = Meter.emailReadProcessMessage.getTimer().start())
        {
            forkAsUserForPostImpl(mailEntryData);
        }
    }

    private final void forkAsUserForPostImpl(MailEntryData mailEntryData)
    {
        Debug.log.println("Processing a message from " + mailEntryData.getSenderAddress() + " (author: " + mailEntryData.getAuthor() + ")."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ResumePostData data = new ResumePostData(mailEntryData);

        // Runs the task in the current thread with the author as the user, the read-write form
        // action and an initiator tag of "mail-entry-post".
        RequestTaskService.runInCurrentThreadAsUser(data, mailEntryData.getAuthor(), TractionUrlGenerator.getReadWriteFormAction(), Collections.singletonMap("initiator", "mail-entry-post")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

	/**
	 * Processes the data, logs or handles the outcome, and returns the created entry id, which
	 * execute logs only when it is non-null.
	 */
	private final TractionId resumePost(Context context,  MailEntryData mailEntryData)
	{
        MailEntryDataProcessor.Result result = MailEntryDataProcessor.process(context, driver, mailEntryData, serverMailbox, useSendDateInJournal);

        if (result.wasSuccessful())
        {
            handleSuccess(context, mailEntryData, result);
        }
        else
        {
            handleFailure(context, mailEntryData, result);
        }

        // Fired after both success and failure, so mail from an active named user counts as
        // activity either way.
        fireUserActivityEvent(context);

        return result.getCreatedEntryId();
	}

    private final void handleSuccess(Context context, MailEntryData mailEntryData, MailEntryDataProcessor.Result result)
    {
        if (mailEntryData.imported)
            Debug.err.println("Successfully imported " + mailEntryData.mess + " from the email message " + mailEntryData + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        else
            Debug.log.println("Successfully added " + mailEntryData.mess + " from the email message " + mailEntryData + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // A successful result can still carry an error, which is logged only as a warning.
        Exception e = result.getError();

        if (e != null)
        {
            Debug.logWarning(Debug.mail, e, "There was a non-fatal exception while creating " + mailEntryData.mess + " via email");
        }
    }

    private final void handleFailure(Context context, MailEntryData mailEntryData, MailEntryDataProcessor.Result result)
    {
        Exception error = result.getError();

        if (Debug.mail.enabled())
        {
            Debug.logInfo(Debug.mail, error, "No entry was created from the email message " + mailEntryData);
            Debug.mail.println("Complete headers: " + mailEntryData.dumpHeadersAsText());
        }

        // An ignored message is dropped with no bounce and no dead-letter copy.
        if (error instanceof IgnoreMailMessageException)
        {
            Debug.logInfo(error, "The message " + mailEntryData + " is being ignored, and will be discarded with no further action");
            return;
        }

        // Every other failure is bounced and dead-lettered, using the error's string form as the
        // reason.
        ReceivedMessageErrorUtil.bounceAndSaveInDeadLetter(mailEntryData, error, error.toString());
    }

    @SuppressWarnings("boxing")
    private final void fireUserActivityEvent(Context context)
    {
        User_ user = (User_) context.getUser();

        try
        {
            // The event is posted only for named, active users and only when account activity
            // tracking is on; a RuntimeException is logged as a warning so it cannot change the
            // posting outcome.
            if (user.isNamedAccount() && user.isActive() && ServerAdmin.getServerDataInterpreter().trackUserAccountActivity())
                Engine.events.post(new UserActivityEvent((User_)context.getUser(), context.getTodaysDate()));
        }
        catch (RuntimeException e)
        {
            Debug.logWarning(Debug.mail, e, "Failed to mark the user " + user + " active as of the date of this email receipt");
        }
    }

    /**
     * Error handler used for fatal parse errors: it forwards the data, the exception and the
     * reason to ReceivedMessageErrorUtil.bounceAndSaveInDeadLetter.
     */
    private static final class StandardReceivedMessageErrorHandler
    implements ReceivedMessageErrorHandler
    {
        private static final ReceivedMessageErrorHandler createInstance()
        {
            return new StandardReceivedMessageErrorHandler();
        }

        @Override
        public void handleError(MailEntryData mailEntryData, Exception exception, String reason)
        {
            ReceivedMessageErrorUtil.bounceAndSaveInDeadLetter(mailEntryData, exception, reason);
        }
    }
}
