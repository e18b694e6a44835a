/*
 * Runs a batch of record processors as one unit, in phases: validate all, pre-process all, and
 * begin one transaction. It then processes, finishes, saves and optionally logs each record, ends
 * the transaction, and post-processes all. A fatal exception before post-processing stops the run
 * at once. Transaction-hook failures and a server shutdown are recorded as fatal on every
 * processor, and cancelTransaction runs on every exit path.
 */
package core.traction.journal.record.processor;

import com.bralatix.sdk.ServerShuttingDownException;
import com.bralatix.sdk.util.OperationRegistration;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.JournalRecord;

import java.util.Collection;

public abstract class SingleTransactionRecordProcessor<R extends JournalRecord, J extends JournalInfo<J>>
{
    /**
     * Set before any work starts, so even a run that failed cannot be repeated on the same
     * instance.
     */
    private boolean hasRun = false;

    private final Collection<? extends RecordProcessor<R, J>> processors;
    private final RecordLogger logger;

    public SingleTransactionRecordProcessor(Collection<? extends RecordProcessor<R, J>> processors, RecordLogger logger)
    {
        this.processors = processors;
        this.logger = logger;
    }

    public final void process()
    {
        if (hasRun)
            throw new IllegalStateException("This processor has already been run.");
        hasRun = true;

        // The operation registration is closed before the catch and finally blocks run, so
        // cancelTransaction happens after it is released. A shutdown exception marks every
        // processor as failed and is rethrown to the caller.
        try (OperationRegistration reg = Engine.shutdown.getOperationsTracker().recordProcessor().getOperationRegistration(this.toString())) {
            processImpl();
        }
        catch (ServerShuttingDownException ex) {
            recordFatalException(ex);
            throw ex;
        }
        finally {
            onProcessImplComplete();
        }
    }

    private final void processImpl()
    {
        // All records are validated before any is pre-processed, so one invalid record stops the
        // batch before any work starts.
        for (RecordProcessor<?, J> p : processors) {
            Debug.records.println("[SingleTransactionRecordProcessor] ", p,  " validating record...");
            p.safeValidateRecord();
            if (p.hadFatalException())
                return;
        }
        for (RecordProcessor<?, J> p : processors) {
            Debug.records.println("[SingleTransactionRecordProcessor] ", p,  " pre-processing record...");
            p.safePreProcess();
            if (p.hadFatalException())
                return;
        }
        try {
            beginTransaction();
        }
        catch (Exception ex) {
            recordFatalException(ex);
            return;
        }
        for (RecordProcessor<?, J> p : processors) {
            Debug.records.println("[SingleTransactionRecordProcessor] ", p, " processing record...");
            p.safeProcessRecord();
            if (p.hadFatalException()) {
                Debug.records.println("[SingleTransactionRecordProcessor] ", p, " had a fatal exception.");
                return;
            }
            // These per-processor steps run right after that processor succeeds, before the shared
            // endTransaction is called.
            p.onEndTransaction();
            Debug.records.println("[SingleTransactionRecordProcessor] ", p, " completed successfully.");
            p.finishResult();
            p.saveRecordProperties();

            if (logger != null) {
                logger.safeLog(p.getRecord());
                if (logger.hadFatalException()) {
                    // A logging failure is charged to the current processor only. Returning skips
                    // endTransaction, leaving the open transaction to cancelTransaction.
                    p.result.setFatalException(logger.getFatalException());
                    return;
                }
            }
        }
        try {
            endTransaction();
        }
        catch (Exception ex) {
            recordFatalException(ex);
            return;
        }
        // Errors here are added as ordinary exceptions, not fatal ones, and do not stop the
        // remaining processors.
        for (RecordProcessor<?, J> p : processors) {
            try {
                Debug.records.println("[SingleTransactionRecordProcessor] ", p, " post-processing...");
                p.postProcess();
            }
            catch (Exception ex) {
                p.result.addException(ex);
            }
        }
    }

    private final void onProcessImplComplete()
    {
        try {
            cancelTransaction();
        }
        catch (Exception ex) {
            recordOtherException(ex);
        }
    }

    protected abstract void beginTransaction();
    protected abstract void endTransaction();
    protected abstract void cancelTransaction();

    private final void recordFatalException(Exception ex)
    {
        for (RecordProcessor<?, J> p : processors)
            p.result.setFatalException(ex);
    }

    private final void recordOtherException(Exception ex)
    {
        for (RecordProcessor<?, J> p : processors)
            p.result.addException(ex);
    }
}
