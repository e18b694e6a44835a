/*
 * Runs one polling pass over a mail store and hands each retrieved message to a single
 * MessageHandler. read() checks the handler, the subclass's enabled flag and the handler's
 * readiness. getMail then registers the pass with the shutdown tracker, getMailMetered times it
 * and swallows its errors, and getMailImpl places a MessageRetriever between the handler's
 * preProcess and postProcess. The retriever owns the opened mailbox and hands out its iterator
 * once, and processMessages pulls messages until the iterator runs dry or the handler reports it
 * is done. setMessageHandler must be called before the first read.
 */
package core.traction.sdk.mail;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.ServerShuttingDownException;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.MailStoreConnectionFactory;
import com.bralatix.sdk.mail.MailStoreProtocol;
import com.bralatix.sdk.mail.MailStoreSessionSettings;
import com.bralatix.sdk.mail.OpenedMailbox;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.OperationRegistration;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;

import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.mail.Message;
import javax.mail.MessagingException;

import tsi.config.ConfigurationManager;
import tsi.rs.RsBatchTester;

public abstract class SimpleMailboxReader extends MailboxReader
{
    /**
     * Owns one opened mailbox for the length of a pass and closes it at most once; while an import
     * mailbox is open it keeps RsBatchTester.RUNNING set to true.
     */
    private static final class MessageRetriever implements Iterable<Message>, AutoCloseable
    {
        private final OpenedMailbox mailbox;
        private boolean gotMessages = false;
        private boolean closed = false;

        private MessageRetriever(OpenedMailbox mailbox)
        {
            this.mailbox = mailbox;

            if (mailbox.isForImport())
            {
                RsBatchTester.RUNNING = true;
            }
        }

        @Nonnull
        @Override
        public final Iterator<Message> iterator() throws MessageRetrievalFailedException, IllegalStateException
        {
            // The iterator may be taken only once per retriever; a second call throws, so two
            // loops cannot consume the same mailbox.
            if (gotMessages)
            {
                throw new IllegalStateException();
            }

            gotMessages = true;

            try
            {
                return getMessageIterator(mailbox);
            }
            catch (Exception e)
            {
                // Any failure while building the iterator, checked or runtime, is wrapped so
                // callers see one exception type.
                throw new MessageRetrievalFailedException(e);
            }
        }

        @Override
        public final void close()
        {
            // The closed flag makes close idempotent, so a repeated close neither closes the
            // mailbox again nor resets the import flag a second time.
            if (!closed)
            {
                closed = true;
                closeImpl();
            }
        }

        private final void closeImpl()
        {
            IOUtil.close(mailbox);

            // Clears the flag the constructor set for import mailboxes, after the mailbox has been
            // closed.
            if (mailbox.isForImport())
            {
                RsBatchTester.RUNNING = false;
            }
        }
    }

    public static final MailStoreConnectionFactory createConnectionFactory(MailStoreSessionSettings mailboxSettings)
            throws MailConfigurationException
    {
        // The protocol configured for these settings builds the factory; a
        // MailConfigurationException propagates to the caller.
        MailStoreProtocol mailProtocol = ConfigurationManager.getMailProtocols().getMailStoreProtocol(mailboxSettings);
        return mailProtocol.createMailStoreConnectionFactory(mailboxSettings);
    }

    public SimpleMailboxReader(MailStoreConnectionFactory connectionFactory)
    {
        super(connectionFactory);
    }

    @Override
    public void close()
    {
        // Nothing is closed when no handler was ever set.
        if (messageHandler != null)
        {
            messageHandler.close();
        }
    }

    /**
     * Volatile so that a handler set on one thread is seen by the thread running read(); it can be
     * set only once and never to null.
     */
    private volatile MessageHandler messageHandler;
    protected final void setMessageHandler(MessageHandler messageHandler)
    {
        if (this.messageHandler != null)
        {
            throw new IllegalStateException("MessageHandler already set.");
        }
        this.messageHandler = Objects.requireNonNull(messageHandler);
    }

    protected abstract String getTargetName();
    protected abstract boolean isEnabled();
    
    /**
     * Synchronized, so one reader never runs two passes at once. A missing handler is a
     * programming error and throws, while a disabled reader or a handler that cannot take messages
     * now ends the pass quietly before any connection is made.
     */
    @Override
    public final synchronized void read()
    {
        if (messageHandler == null)
        {
            throw new IllegalStateException("MessageHandler has not been set on the " + getTargetName() + " SimpleMailboxReader.");
        }
        else if (!isEnabled())
        {
            return;
        }

        Debug.mailthread.println(getTargetName() + " mail reader enabled.");

        if (!messageHandler.canHandle())
        {
            return;
        }

        Debug.mailthread.println(getTargetName() + " mail reader ready to handle messages.");

        loadPropertiesAndReadMailbox();
    }

    private final void loadPropertiesAndReadMailbox()
    {
        // When the factory reports it lacks what it needs to connect, the pass is skipped and only
        // logged.
        if (connectionFactory.canUseToConnect())
        {
            getMail();
        }
        else
        {
            Debug.mail.println("Aborting mail check due to an important parameter being missing from ", connectionFactory);
        }
    }
    
    private final void getMail()
    {
        // The registration lets the shutdown tracker see the pass in progress and is closed when
        // the pass ends; if the server is shutting down, the pass is dropped with an info log
        // rather than an error.
        try (
            OperationRegistration reg = Engine.shutdown.getOperationsTracker()
                .mailboxRead()
                .getOperationRegistration("mail"))
        {
            getMailMetered();
        }
        catch (ServerShuttingDownException e)
        {
            Debug.logInfo(Debug.mail, e, "Aborting getMail because the server appears to be shutting down.");
            return;
        }
    }

    private final void getMailMetered()
    {
        Debug.mail.println("Ready to retrieve messages from ", connectionFactory);

        // Times the whole pass; every exception from it is logged here and not rethrown, so a
        // failing mailbox does not escape read().
        try (Resource resource = Meter.emailReadGetMail.getTimer().start())
        {
            getMailImpl();
        }
        catch (Exception e)
        {
            Debug.logError(e, "There was an error reading from " + connectionFactory);
        }
    }

    private final MessageRetriever createMessageRetriever()
    {
        Debug.mailserver.println("Attempting to open a mailbox via ", connectionFactory);

        OpenedMailbox mailbox;
        MessageRetriever retriever;
        try
        {
            // Opening failures, checked or runtime, become MailboxConnectionFailedException; no
            // mailbox exists yet, so nothing needs closing.
            mailbox = connectionFactory.createOpenedMailbox(getMode());
            // Assigned here so the finally below can test it; it stays null only if the
            // constructor throws.
            retriever = null;
        }
        catch (MessagingException | RuntimeException e)
        {
            throw new MailboxConnectionFailedException(e);
        }

        try
        {
            retriever = new MessageRetriever(mailbox);
        }
        finally
        {
            // When the retriever could not be built, nothing owns the mailbox, so it is closed
            // here.
            if (retriever == null)
            {
                // The only way there was an exception
                IOUtil.close(mailbox);
            }
        }

        return retriever;
    }

    private final void getMailImpl()
    {
        // preProcess runs before the mailbox is opened, so postProcess in the finally still runs
        // when opening fails.
        messageHandler.preProcess();

        // Closing the retriever closes the mailbox once messages are processed, before postProcess
        // runs.
        try (MessageRetriever connection = createMessageRetriever())
        {
            processMessages(messageHandler, connection.iterator());
        }
        finally
        {
            // postProcess errors are logged, not thrown, so they cannot replace an exception
            // already leaving the try block.
            try
            {
                messageHandler.postProcess();
            }
            catch (Exception e)
            {
                Debug.logError(e, "Post-processing for handler " + ObjectsUtil.safeToString(messageHandler, "?") + " failed");
            }
        }
    }

    private final void processMessages(MessageHandler handler, Iterator<Message> messages)
    {
        Debug.mail.println("Processing messages.");
        Timer timer = Stats.email_read.getTimer();
        boolean handledAtLeastOneMessage = false;

        // keepReading is checked before every message, and each message is timed on its own.
        while (keepReading(handler, messages, handledAtLeastOneMessage))
        {
            try (Resource runningTimer = timer.start())
            {
                Message message = messages.next();

                // Null messages are skipped and do not count as handled.
                if (message != null)
                {
                    try
                    {
                        handler.handleMessage(message);
                        // Set only after a successful handle; it changes nothing but the log text
                        // in keepReading.
                        handledAtLeastOneMessage = true;
                    }
                    catch (Exception e)
                    {
                        Debug.logWarning(Debug.mail, e, "There was an error processing message " + ObjectsUtil.safeToString(message, "?"));
                    }
                }
            }
            catch (NoMoreMessagesException e)
            {
                Debug.mail.println(e);
            }
        }
    }

    private static final boolean keepReading(MessageHandler handler, Iterator<Message> messages, boolean handledAtLeastOneMessage)
    {
        // The iterator is checked first, so handler.done() is asked only while messages remain; an
        // empty mailbox ends the loop without calling done().
        if (!messages.hasNext())
        {
            return false;
        }
        else if (handler.done())
        {
            if (handledAtLeastOneMessage)
            {
                Debug.mail.println(" - MessageHandler ", handler, " reports that it's done for now.");
            }
            else
            {
                Debug.mail.println(" - MessageHandler ", handler, " reports that it's done before we've read any messages.");
            }

            return false;
        }
        else
        {
            return true;
        }
    }
}
