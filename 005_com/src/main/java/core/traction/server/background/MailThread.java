/*
 * Drives mail ingestion as the single shared "mail" background cyclic thread. Each cycle builds
 * fresh mailbox readers: one for the server mailbox, followed by one per active project. Each
 * reader is given a deferred entry poster. The server reader's poster routes directives to any
 * project, and each project reader's poster handles only its own project. Readers are read one at
 * a time and closed after each read. A reader that fails to be created is logged and left out.
 * Cycles need an initialized journal and safe record appends, are turned off by the server email
 * switch, and repeat at the journal's "mailinterval" setting.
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

import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import tsi.admin.ServerAdmin;

public final class MailThread extends BackgroundCyclicThread
{
    /**
     * A RuntimeException while creating the reader is logged and null is returned, which
     * getMailboxReaders treats as no server mailbox for this cycle.
     */
    private static final MailboxReader serverMailboxReader()
    {
        try
        {
            return ServerMailboxReader.createInstance(MailThread::createDefaultServerMailEntryPoster);
        }
        catch (final RuntimeException p_ex)
        {
            Debug.logError(p_ex, "Unexpected error attempting to create a mailbox reader for the server mailbox");
            return null;
        }
    }

    public static final MailEntryPoster createDefaultProjectMailEntryPoster(
        final MailboxReader     p_mailboxReader,
        final Project_          p_checkingProject)
    {
        // Differs from the server poster only in using a single-project directive driver and
        // passing false rather than true as the last argument.
        return new DeferredMailEntryPoster(
            p_mailboxReader,
            StandardDirectiveDriver.forSingleProject(
                p_checkingProject),
            false);
    }

    public static final MailEntryPoster createDefaultServerMailEntryPoster(
        final MailboxReader     p_serverMailboxReader)
    {
        return new DeferredMailEntryPoster(
            p_serverMailboxReader,
            StandardDirectiveDriver.forAnyProject(),
            true);
    }

    /**
     * The returned function receives the reader because the poster is built from it. Binding the
     * project here lets ProjectMailboxReader create its poster after it has created itself.
     */
    private static final Function<MailboxReader, MailEntryPoster> getDefaultProjectMailEntryPosterCreator(
        final Project_                                              p_checkingProject)
    {
        return (MailboxReader p_mailboxReader) -> {
            return MailThread.createDefaultProjectMailEntryPoster(
                p_mailboxReader,
                p_checkingProject);
        };
    }

    private static final MailThread instance = new MailThread();

    public static final MailThread getInstance()
    {
        return instance;
    }

    private static final MailboxReader createProjectMailboxReader(
        final Project_                            p_checkingProject)
    {
        try
        {
            return ProjectMailboxReader.createInstance(
                p_checkingProject,
                MailThread.getDefaultProjectMailEntryPosterCreator(
                    p_checkingProject));
        }
        catch (final RuntimeException p_ex)
        {
            Debug.logError(
                p_ex,
                "Unexpected error attempting to create a mailbox reader for " +
                    p_checkingProject);

            return null;
        }
    }

    private static final Stream<MailboxReader> getMailboxReaders()
    {
        final MailboxReader mbxRdrServerMailboxReader = MailThread.serverMailboxReader();
        final Stream<MailboxReader> mbxRdrProjMailboxReaders = MailThread.getProjectMailboxReaders();

        // The server reader, when present, comes before every project reader.
        return
            mbxRdrServerMailboxReader == null?
                mbxRdrProjMailboxReaders
                :
                Streams.concat(Stream.of(mbxRdrServerMailboxReader), mbxRdrProjMailboxReaders);
    }

    private static final Stream<MailboxReader> getProjectMailboxReaders()
    {
        // The stream is lazy, so each project reader is created only when checkForMail's iterator
        // reaches it. Projects whose reader could not be created yield null and are filtered out.
        return Engine.atoms.getProjects(ActiveStatusFilter.ACTIVE).stream().map(MailThread::createProjectMailboxReader).filter(Objects::nonNull);
    }
    
    private MailThread()
    {
        super("mail");
    }

    /**
     * Always false, because importMailbox never performs an import.
     */
    public final boolean isImporting()
    {
        return false;
    }

    public final synchronized void importMailbox(
        final ArgumentInterpreter   a)
    {
        throw new UnsupportedOperationException("Mailbox import is not currently supported.");
    }

    @Override protected final boolean shouldRunACycle()
    {
        if (ServerAdmin.getServerDataInterpreter().getEmailDisabled())
        {
            Debug.mailthread.println("Mail ingestion reading master switch is off.");
            return false;
        }

        return true;
    }

    @Override protected final void doACycle(
        final Date                                mt_instanceRunTime)
            throws InterruptedBackgroundCyclicTaskException
    {
        final long start_time = Debug.mailthread.timedStart("Starting mail ingestion cycle.");
        try
        {
            this.checkForMail();
        }
        finally
        {
            Debug.mailthread.timedEnd(start_time, "Mail ingestion cycle complete.");
        }
    }

    @Override protected final boolean wouldBeReadyToRun()
    {
        // Both conditions must hold: an initialized current journal alone is not enough if
        // appending records is not yet safe.
        if (!(Engine.admin.getJournalManager().currentJournalInitialized()
            &&
            Engine.startup.getIsSafeToAppendRecords()
            ))
        {
            Debug.mailthread.println("Mail processing waiting for journal initialization to finish.");
            return false;
        }

        return true;
    } /* wouldBeReadyToRun(...) */

    @Override protected final boolean noOpOnFirstCycle()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see core.traction.server.background.BackgroundCyclicThread#getCycleIntervalSecs()
     */
    @Override protected final long getCycleIntervalSecs()
    {
        // Read from the journal's properties with defaults on each call, falling back to 60 when
        // "mailinterval" is not set.
        return
            SimpleProperties.loadLong(
                ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults(),
                "mailinterval",
                60L); // Default
    }

    private final synchronized void checkForMail()
    {
        // Pulling readers through the iterator creates them one at a time, so only the current
        // reader is open during each read.
        for (final Iterator<MailboxReader>
                 it = MailThread.getMailboxReaders().iterator();
             it.hasNext();)
        {
            // Try-with-resources closes the reader even when read throws. An exception from read
            // or close leaves the loop, so the remaining mailboxes are not read in this cycle.
            try (final MailboxReader
                     mbrdLoopMailboxReader = it.next())
            {
                mbrdLoopMailboxReader.read();
            }

            // Thread.interrupted clears the flag. Because of the short-circuit, it is tested only
            // when more readers remain, so an interrupt after the last mailbox lets the cycle end
            // normally.
            if (it.hasNext() && Thread.interrupted())
            {
                throw new InterruptedBackgroundCyclicTaskException("mail reading");
            }
        }
    }
}
