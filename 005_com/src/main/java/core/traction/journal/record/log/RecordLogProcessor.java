package core.traction.journal.record.log;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.Record;
import core.traction.journal.record.processor.RecordProcessor;
import core.traction.util.task.RequestTaskService;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import tsi.admin.ServerAdmin;
import tsi.sdk.JournalRequest_;

/**
 * This class processes Records read from a {@link RecordLog}. In addition to
 * processing each Record in the source log, this class manages important stats
 * on the progress of the entire record processing operation.
 */
public abstract class RecordLogProcessor
{
    /** would prefer this to never be null. */
    private final RecordLog              recordSource;

    /** information about the Records being processed. */
    private final RecordLogStats         recordsStats;

    /** statistics of the Records processed thus far. */
    private final RecordLogStats         progressStats;


    /**
     * @param recordSource provides logic to read Records that are to be
     *            processed.
     */
    public RecordLogProcessor(final RecordLog recordSource)
    {
        this.recordSource = recordSource;
        // Taken once at construction, so the stats reflect whatever the source had read by that
        // point. For a JAR source, that is the result of its first entry.
        this.recordsStats = recordSource.getStats();
        this.progressStats = new RecordLogStats();
    }


    /**
     * @return a String giving the percentage of records that have been
     *         processed in this process run, on this object. The
     *         resulting String is suitable to show directly to an end user in
     *         the UI.
     */
    public String getPercentRecordProcessingComplete()
    {
        return getPercentRecordProcessingComplete(recordsStats, progressStats);
    }


    /**
     * This is a static helper method for
     * {@link #getPercentRecordProcessingComplete()} that allows other classes
     * to leverage the same code base.
     * 
     * @param recordsStats the total set of data to be processed.
     * @param progressStats the amount of data that has been processed thus far.
     * @return a String giving the percentage of records that have been
     *         processed. The resulting String is suitable to show
     *         directly to an end user in the UI.
     */
    public static String getPercentRecordProcessingComplete(final RecordLogStats recordsStats,
                                                            final RecordLogStats progressStats)
    {
        // Empty stats mean the total is unknown. This check also keeps the division below from
        // running against a total of zero.
        if (recordsStats.isEmpty())
        {
            return "Unknown";
        }

        // A zero count returns before the division, so "Not yet started" replaces "0%".
        if (progressStats.getLogicalRecordCount() == 0)
        {
            return "Not yet started";
        }

        final NumberFormat pctFmt = new DecimalFormat("#.##%");
        final int numDone = progressStats.getLogicalRecordCount();
        final int numTotal = recordsStats.getLogicalRecordCount();

        // For example, 250 done out of 1000 gives "25% Complete - 250 / 1000". The counts are
        // formatted in the default locale.
        return pctFmt.format((double) numDone / numTotal) + " Complete - "
               + NumberFormat.getNumberInstance().format(numDone) + " / "
               + NumberFormat.getNumberInstance().format(numTotal);
    }


    public final RecordLogStats getRecordsStats()
    {
        return recordsStats;
    }


    public final RecordLogStats getProgressStats()
    {
        return progressStats;
    }


    /**
     * Makes a request to process the records to the same Traction that hosts
     * this JVM.
     */
    public final void doProcessRecords(final PrintWriter out, final boolean stopOnFatalError)
    {
        // The work runs asynchronously as the super user. This call returns before any records are
        // processed.
        makeProcessRequest(out, stopOnFatalError);
    }


    /**
     * Deserializes and processes all Records from this instance's source
     * location.
     */
    public final void doProcessRecords(final PrintWriter out,
                                       final boolean stopOnFatalError,
                                       final JournalRequest_ jreq)
    {
        // The total is printed only when the source supplied real stats.
        if (!getRecordsStats().isEmpty())
        {
            out.println(getRecordsStats());
        }

        onBeforeProcess();
        processAll(out, jreq, stopOnFatalError);
        onProcessComplete();
    }


    /**
     * Called by this class before records processing is to begin.
     */
    protected abstract void onBeforeProcess();


    /**
     * Called by this class after records processing is complete. This method
     * is always called if this object's
     * {@link #doProcessRecords(PrintWriter, boolean, JournalRequest_)}
     * method has been called and did not throw an Exception.
     */
    protected abstract void onProcessComplete();


    /**
     * Processes all Records in this instance's source Records, then closes the
     * source.
     */
    private final void processAll(final PrintWriter out,
                                  final JournalRequest_ jreq,
                                  final boolean stopOnFatalError)
    {
        final JournalInfo<?> journalInfo = ServerAdmin.getJournalInfo();

        try
        {
            while (recordSource.hasNext())
            {
                final Record next = recordSource.next();
                // The displayed number is one-based and is computed before the count for this
                // record is added.
                out.println((getProgressStats().getLogicalRecordCount()+1)+". Processing "+next);
                final RecordProcessor.Result result = processRecord(journalInfo, next, out, jreq);
                // The count is added even when the result is fatal, so progress includes the
                // record that stopped the run.
                getProgressStats().countType(next.getType());

                out.println("Result: " + result);

                // Breaking out still reaches the finally block, so the source is closed.
                // onProcessComplete is also still called.
                if (stopOnFatalError && result.hadFatalException())
                {
                    break; // this ends all processing
                }

                // Progress is printed every 100 records and the output flushed every 5; both use
                // the count that already includes this record.
                if (getProgressStats().getLogicalRecordCount() % 100 == 0)
                {
                    out.println("Progress: " + getPercentRecordProcessingComplete());
                }

                if (getProgressStats().getLogicalRecordCount() % 5 == 0)
                {
                    FileUtil.flush(out);
                }
            }
        }

        finally
        {
            // The source is closed even if a processor throws. A processor cannot be read again
            // after this, because its source is exhausted or closed.
            FileUtil.close(recordSource);
        }
    }


    /**
     * Processes the given Record. The actual work is done in the
     * {@link RecordProcessor} implementation associated with the given Record's
     * type.
     *
     * @param journalInfo the journal in which the record is to be processed, on
     *            which all processors are defined.
     * @return the result of processing.
     */
    protected final RecordProcessor.Result processRecord(final JournalInfo<?> journalInfo,
                                                         final Object record,
                                                         final PrintWriter out,
                                                         final JournalRequest_ jreq)
    {
        return journalInfo.processors().processRecord(record, out, jreq);
    }


    /**
     * Makes the request.
     */
    private final void makeProcessRequest(final PrintWriter out, final boolean stopOnFatalError)
    {
        final ResumeData data = new ResumeData(out, stopOnFatalError);
        RequestTaskService.forkAsUser(data, Engine.atoms.getSuperUser(), "/traction/recproc");
    }


    public void resumeProcess(final JournalRequest_ jreq, final ResumeData data)
    {
        doProcessRecords(data.out, data.stopOnFatalError, jreq);
    }


    private final class ResumeData implements RequestTask
    {
        private final PrintWriter out;
        private final boolean     stopOnFatalError;


        public ResumeData(final PrintWriter out, final boolean stopOnFatalError)
        {
            this.out = out;
            this.stopOnFatalError = stopOnFatalError;
        }


        @Override
        public final void execute(final Context context)
        {
            // The journal request is copied so this processing run does not share the context's
            // default request.
            resumeProcess((JournalRequest_)context.getDefaultJournalRequest().copy(), this);
        }


        @Override
        public final void onError(final Exception e)
        {
            // This handler must not throw; any failure in logging is swallowed.
            try
            {
                Debug.log.println("Failed in attempt to fork as Visitor to continue record processing:");
                e.printStackTrace(Debug.log);
            }
            catch (Exception e2)
            {
                /* all exceptions allowed to squelch here */
            }
        }


        @Override
        public final void onSuccessfulCompletion(){}


        @Override
        public final String getId()
        {
            return "recordproc";
        }
    }
}
