/*
 * Base processor for settings change records, filling in hooks of the inherited RecordProcessor
 * pipeline. Validation delegates to validateTarget, the transactional step saves the changes while
 * unique properties are reserved, and the saved record properties come from saveTargetUuid.
 */
package core.traction.journal.record.processor;

import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.SettingsChangeRecord;

public abstract class SettingsChangeRecordProcessor<S extends SettingsChangeRecord, J extends JournalInfo<J>> extends RecordProcessor<S, J>
{
    /**
     * Types every fatal exception as a SettingsChangeException and reports a fixed success
     * message.
     */
    public static class Result extends RecordProcessor.Result
    {
        @Override
        protected Exception getTypedFatalException(Exception exception)
        {
            return SettingsChangeException.fromException(exception);
        }

        /**
         * The cast throws ClassCastException if the stored fatal exception has another type.
         */
        public SettingsChangeException settingsChangeException()
        {
            return (SettingsChangeException) getFatalException();
        }

        @Override
        protected String getSuccessString()
        {
            return "setting changes applied";
        }
    }

    public SettingsChangeRecordProcessor(S record, J journalInfo)
    {
        super(record, journalInfo);
    }

    @Override
    protected Result getEmptyResult()
    {
        return new Result();
    }

    public final Result process()
    {
        Debug.records.println("[SettingsChangeRecordProcessor] process");
        process_();
        return settingsChangeResult();
    }

    public Result getResult()
    {
        return settingsChangeResult();
    }

    protected final Result settingsChangeResult()
    {
        // Assumes the inherited result field holds the Result built by getEmptyResult.
        return (Result) result;
    }

    protected abstract void validateTarget() throws SettingsChangeException;

    @Override
    protected void validateCustomRecordProperties() throws Exception
    {
        validateTarget();
    }

    @Override
    protected final void processRecord() throws Exception
    {
        SettingsChangeUniquePropertiesTrackerWrapper<?, S> tracker = getUniquePropertyTrackerWrapper();

        // start runs outside the try, so a failed reservation throws before anything is saved and
        // is never released. A successful reservation is released by finally, even when saving
        // throws.
        tracker.start();
        try {
            saveSettingChanges();
        }
        finally {
            tracker.finish();
        }
    }

    protected abstract void saveSettingChanges() throws SettingsChangeException;

    protected SettingsChangeUniquePropertiesTrackerWrapper<?, S> getUniquePropertyTrackerWrapper()
    {
        // A null tracker makes start and finish no-ops; subclasses that need uniqueness checks
        // override this with one of the wrapper's factories.
        return new SettingsChangeUniquePropertiesTrackerWrapper<>(null, null, null);
    }

    @Override
    protected void finishCustomResultProperties()
    {
    }

    protected abstract void saveTargetUuid();

    @Override
    protected void saveCustomRecordProperties()
    {
        saveTargetUuid();
    }
}
