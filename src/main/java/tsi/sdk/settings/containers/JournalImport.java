/*
 * Imports a journal from a JAR file of records and makes it the server's current journal. The path
 * comes from the submitted "import_records_jar_file_path" value and is opened as a record log. The
 * log's first record must be a journal-creation record, and it is read before any configuration is
 * saved. A new journal configuration is then saved through createJournalConfig, the journal is
 * initialized from that record, and setCurrentJournalAndRestart schedules a restart in
 * FINISH_IMPORT mode. The record log is closed when the operation ends, whether it succeeded or
 * threw.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.JournalCreationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.IOUtil;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.log.RecordLog;
import core.traction.journal.record.log.RecordLogJarReader;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import tsi.config.JournalConfig;

//
// Class JournalImport.
//
//----------------------------------------------------------------------
/**
 * JournalEdit that creates a new journal from a JAR file of records and
 * makes it the server's current journal.
 */
public final class JournalImport
    extends JournalEdit
{
    public JournalImport(Context context, Configuration config)
    {
        super(context, config);
    } // <init>

    @Override
    protected final String getDefaultStage()
    {
        // Used only when the request URL carries no "stage" parameter.
        return "location";
    } // getDefaultStage

    @Override
    protected final boolean skipConfirmationStage(GetProperty values)
    {
        // Together with getNextStage, this gives JournalEdit.notifyApplyChanges a two-request
        // flow: the first apply only moves to the confirmation stage, and the second runs the
        // import.
        return false;
    } // skipConfirmationStage

    @Override
    protected final String getNextStage(GetProperty values)
    {
        return STAGE_CONFIRMATION;
    }

    @Override
    protected final void performRequestedOperation(GetProperty values)
    {
        // First, we open the record log.
        RecordLog records = null;
        try
        {
            // Only opening the JAR can throw IOException here, because doInitializeImportJournal
            // turns its own IOException into a TractionRuntimeException.
            records = RecordLogJarReader.createInstance(getRecordLogJarFile(values));
            doInitializeImportJournal(values, records);
        }
        catch (IOException e)
        {
            throw new TractionRuntimeException(e);
        } // try(create(IOException))
        finally
        {
            IOUtil.close(records);
        } // finally(IOUtil.close)
    } // performRequestedOperation

    private final File getRecordLogJarFile(GetProperty values)
    {
        // trimToEmpty turns a missing value or a whitespace-only value into "", so both are
        // rejected by the check below; for example, "  records.jar " becomes "records.jar".
        final String jarFilePath = StringUtils.trimToEmpty(SimpleProperties
            .loadString(
                values,
                "import_records_jar_file_path"));

        if (jarFilePath.isEmpty())
            throw customUnexpectedErrorException("You must specify a path for the JAR file containing the records.");

        // The file is not checked here; a path that cannot be opened fails in
        // RecordLogJarReader.createInstance and is rethrown as a TractionRuntimeException.
        return new File(jarFilePath);
    } // getRecordLogJarFile

    private final void doInitializeImportJournal(GetProperty values, RecordLog records)
    {
        JournalCreationRecord journalRecord;
        try
        {
            // Next, we read the JournalRecord from the start of the log.
            journalRecord = getJournalRecord(records);
        }
        catch (JournalCreationException e)
        {
            throw customUnexpectedErrorException(e, "There was an unexpected problem finding the JournalRecord " +
                "in the record log " + records.getLocation() + ".");
        }

        TractionUrl url = getUrlCopyWithAction();
        JournalConfig<?> journalConfig;
        try
        {
            // First, save the properties, creating a new journal configuration
            // (and returning the result), or throwing an exception.
            journalConfig = createJournalConfig(values, url);
        }
        catch (IOException e)
        {
            throw customUnexpectedErrorException(
                e,
                "There was an unexpected problem creating the journal configuration file for the " +
                    "new journal.");
        }

        JournalInfo<?> importedJournal;
        try
        {
            // The journal is built from the creation record stored in the log, not from the
            // submitted form values.
            importedJournal = journalConfig
                .getJournalInitializer()
                .createJournal(ctx(), journalRecord);
        }
        catch (JournalCreationException e)
        {
            throw customUnexpectedErrorException(e, "There was an unexpected problem initializing the new journal.");
        } // try(JournalCreationException)

        // FINISH_IMPORT makes setCurrentJournalAndRestart save "finishrecordimport" as true
        // together with "curdb", so the imported records are finished after the restart.
        setCurrentJournalAndRestart(importedJournal, url, ModeAfterRestart.FINISH_IMPORT);
    } // doInitializeImportJournal

    private final JournalCreationRecord getJournalRecord(RecordLog records)
        throws JournalCreationException
    {
            // First, we try for the first record.
        if (records.hasNext())
        {
            // Only the first record is consumed, which advances the reader by one; an empty log
            // and a wrong first record produce the same error message.
            JournalRecord rec = records.next();
            if (rec.getType().equals(JournalRecord.Type.JOURNAL_CREATION))
                return (JournalCreationRecord)rec;

            throw new JournalCreationException(
                "The record log " + records.getLocation() + " did not have a JournalRecord as its first record.");
        } // try(first record)

        throw new JournalCreationException(
            "The record log " + records.getLocation() + " did not have a JournalRecord as its first record.");
    } // getJournalRecord
} // class JournalImport
