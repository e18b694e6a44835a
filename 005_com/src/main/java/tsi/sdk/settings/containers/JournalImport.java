/*
 * Wizard that creates a journal from a record log stored in a JAR file. It runs a location stage
 * and then a confirmation stage, with no skipping. On confirmation it opens the JAR named by
 * "import_records_jar_file_path" and requires the first record to be a journal-creation record. It
 * then writes a configuration file, initializes the journal from that record and makes it current
 * in FINISH_IMPORT mode. The record log is closed in a finally block whatever the outcome.
 */
package tsi.sdk.settings.containers;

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

public final class JournalImport extends JournalEdit
{
  @Override
  protected final String getDefaultStage() {
    return "location";
  }
  @Override
  protected final boolean skipConfirmationStage(GetProperty values) {
    return false;
  }
  @Override
  protected final String getNextStage(GetProperty values) {
    return STAGE_CONFIRMATION;
  }
  @Override
  protected final void performRequestedOperation(GetProperty values) {
    // Starts as null so the finally block can run even when opening the JAR throws.
    RecordLog records = null;
    try {
      records = new RecordLogJarReader(getRecordLogJarFile(values));
      doInitializeImportJournal(values, records);
    } finally {
      IOUtil.close(records);
    }
  }

  private final File getRecordLogJarFile(GetProperty values)
  {
    // The path is trimmed, so "  records.jar " becomes "records.jar". A missing or whitespace-only
    // value becomes "" and is rejected.
    final String jarFilePath = StringUtils.trimToEmpty(SimpleProperties.loadString(values,
      "import_records_jar_file_path"));
    if (jarFilePath.isEmpty()) {
      throw customUnexpectedErrorException("You must specify a path for the JAR file containing the records.");
    }
    return new File(jarFilePath);
  }

  private final void doInitializeImportJournal(GetProperty values, RecordLog records)
  {
    final JournalCreationRecord journalRecord;
    try {
      // The creation record is read before any configuration file is written. A log with the wrong
      // first record therefore fails without leaving a new configuration behind.
      journalRecord = getJournalRecord(records);
    } catch (JournalCreationException e) {
      throw customUnexpectedErrorException(e, "There was an unexpected problem finding the JournalRecord in the record log "
        + records.getLocation() + ".");
    }
    final TractionUrl url = getUrlCopyWithAction();
    final JournalConfig<?> journalConfig;
    try {
      journalConfig = createJournalConfig(values, url);
    }
    catch (IOException e) {
      throw customUnexpectedErrorException(e, "There was an unexpected problem creating the journal configuration file for the new journal.");
    }

    final JournalInfo<?> importedJournal;
    try {
      importedJournal = journalConfig.getJournalInitializer()
        .createJournal(ctx(), journalRecord);
    } catch (JournalCreationException e) {
      throw customUnexpectedErrorException(e, "There was an unexpected problem initializing the new journal.");
    }
    // FINISH_IMPORT sets "finishrecordimport", so the remaining records in the log are handled
    // after the restart rather than here.
    setCurrentJournalAndRestart(importedJournal, url, ModeAfterRestart.FINISH_IMPORT);
  }

  private final JournalCreationRecord getJournalRecord(RecordLog records)
  throws JournalCreationException
  {
    // Only the first record is examined. An empty log, or one starting with any other record type,
    // throws JournalCreationException.
    if (records.hasNext()) {
      final JournalRecord rec = records.next();
      if (rec.getType().equals(JournalRecord.Type.JOURNAL_CREATION)) {
        return (JournalCreationRecord)rec;
      }
    }
    throw new JournalCreationException("The record log " + records.getLocation()
      + " did not have a JournalRecord as its first record.");
  }
}
