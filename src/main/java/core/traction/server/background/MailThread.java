/*
 * Polls mailboxes on a repeating cycle. Each cycle builds a reader for the server mailbox and a
 * reader for each active project, then reads them one after another and closes each reader when it
 * is done. Skips cycles while email is disabled, waits until the journal is initialized and
 * records can be appended, and tells the superclass that its first cycle is a no-op. The interval
 * comes from the journal property mailinterval, which defaults to 60 seconds and is held to at
 * least one second.
 */
package core.traction.server.background;

import com.google.common.collect.Streams;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.sdk.mail.MailboxReader;
import core.traction.sdk.mail.ProjectMailboxReader;
import core.traction.sdk.mail.ServerMailboxReader;
import core.traction.sdk.mail.input.DeferredMailEntryPoster;
import core.traction.sdk.mail.input.MailEntryPoster;
import core.traction.sdk.mail.input.StandardDirectiveDriver;
import core.traction.util.bootstrap.ArgumentInterpreter;

import java.time.Duration;
import java.util.Date;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import tsi.admin.ServerAdmin;

public final class MailThread extends BackgroundCyclicThread
{
    /**
     * Returning null instead of throwing lets the project mailboxes still be read when the server
     * reader cannot be built; getMailboxReaders drops the null.
     */
    private static final MailboxReader serverMailboxReader()
    {
        try
        {
            return ServerMailboxReader.createInstance(MailThread::createDefaultServerMailEntryPoster);
        }
        catch (RuntimeException e)
        {
            Debug.logError(e, "Unexpected error attempting to create a mailbox reader for the server mailbox");
            return null;
        }
    }

    public static final MailEntryPoster createDefaultProjectMailEntryPoster(MailboxReader reader, Project_ project)
    {
        // The project poster is limited to its single project. The server poster below uses a
        // driver that accepts any project and passes true where this one passes false.
        return new DeferredMailEntryPoster(reader, StandardDirectiveDriver.forSingleProject(project), false);
    }

    public static final MailEntryPoster createDefaultServerMailEntryPoster(MailboxReader reader)
    {
        return new DeferredMailEntryPoster(reader, StandardDirectiveDriver.forAnyProject(), true);
    }

    private static final Function<MailboxReader, MailEntryPoster> getDefaultProjectMailEntryPosterCreator(Project_ project)
    {
        // The lambda captures the project, so ProjectMailboxReader can build a poster for each
        // reader it passes in.
        return (MailboxReader reader) -> createDefaultProjectMailEntryPoster(reader, project);
    }

    private final static MailThread instance;

    static
    {
        instance = new MailThread();
    }

    public static final MailThread getInstance()
    {
        return instance;
    }

    private static final MailboxReader createProjectMailboxReader(Project_ checkingProject)
    {
        try
        {
            return ProjectMailboxReader.createInstance(checkingProject,
                    getDefaultProjectMailEntryPosterCreator(checkingProject));
        }
        catch (RuntimeException e)
        {
            Debug.logError(e, "Unexpected error attempting to create a mailbox reader for " + checkingProject);
            return null;
        }
    }

    private static final Stream<MailboxReader> getMailboxReaders()
    {
        // The server reader is built as soon as this method runs. Project readers are built lazily
        // through map as the stream is consumed.
        final var serverMailboxReader = serverMailboxReader();
        final var projectMailboxReaders = getProjectMailboxReaders();
        if (serverMailboxReader == null)
        {
            return projectMailboxReaders;
        }
        else
        {
            return Streams.concat(Stream.of(serverMailboxReader), projectMailboxReaders);
        }
    }

    private static final Stream<MailboxReader> getProjectMailboxReaders()
    {
        // Only active projects get a reader. A project whose reader fails to build is logged and
        // filtered out, so one bad mailbox does not stop the others.
        return Engine.atoms.getProjects(ActiveStatusFilter.ACTIVE).stream().map(MailThread::createProjectMailboxReader)
                .filter(Objects::nonNull);
    }

    private MailThread()
    {
        super("mail");
    }

    public final boolean isImporting()
    {
        return false;
    }

    public final synchronized void importMailbox(ArgumentInterpreter interpreter)
    {
        throw new UnsupportedOperationException("Mailbox import is not currently supported.");
    }

    /**
     * Overrides {@link BackgroundCyclicThread#shouldRunACycle()} to check the host
     * setting for mail reading.
     */
    @Override
    protected final boolean shouldRunACycle()
    {
        if (ServerAdmin.getServerDataInterpreter().getEmailDisabled())
        {
            Debug.mailthread.println("Mail ingestion reading master switch is off.");
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Delegates mailbox checking to the standard implementation.
     */
    @Override
    protected final void doACycle(Date cycleRunTime) throws InterruptedBackgroundCyclicTaskException
    {
        // The start mark is ended in finally, so the elapsed time is logged even when checkForMail
        // throws or is interrupted.
        final long start = Debug.mailthread.timedStart("Starting mail ingestion cycle.");
        try
        {
            this.checkForMail();
        }
        finally
        {
            Debug.mailthread.timedEnd(start, "Mail ingestion cycle complete.");
        }
    }

    @Override
    protected final boolean wouldBeReadyToRun()
    {
        /*
         * The server is not ready if the main journal has not been initialized or
         * records cannot yet be appended safely
         */
        if (!Engine.admin.getJournalManager().currentJournalInitialized()
                || !Engine.startup.getIsSafeToAppendRecords())
        {
            Debug.mailthread.println("Mail processing waiting for journal initialization to finish.");
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    protected final boolean noOpOnFirstCycle()
    {
        return true;
    }

    @Override
    protected final Duration getCycleInterval()
    {
        // Math.max clamps the configured value. For example, 0 or -5 gives a 1-second interval and
        // an unset property gives 60 seconds. The property is read again on every call.
        return Duration.ofSeconds(Math.max(1L,
                SimpleProperties
                .loadLong(
                        ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults(),
                        "mailinterval", 
                        60L)));
    }

    /**
     * This method shares the instance lock with importMailbox, so the two never run at once on
     * this object.
     */
    private final synchronized void checkForMail()
    {
        /*
         * Read each mailbox in turn. If there is an irrecoverable error (such as an
         * authentication error) this will cause the processing of mailboxes to be
         * stopped for this iteration.
         */

        final var mailboxReaders = getMailboxReaders().iterator();
        while (mailboxReaders.hasNext())
        {
            // Try-with-resources closes the reader even when read throws. The exception then
            // leaves checkForMail, and the loop does not go on to later readers.
            try (var reader = mailboxReaders.next())
            {
                reader.read();
            }
            /*
             * Stop between mailboxes if the thread has been interrupted
             */
            if (mailboxReaders.hasNext() && Thread.interrupted())
            {
                throw new InterruptedBackgroundCyclicTaskException("mail reading");
            }
        }
    }
}
