/*
 * Runs administration for a database-backed journal, wiring the shared data service and
 * DbJournalInfo's dataServiceManager into the base manager so data service changes are wrapped in
 * repository transactions. Rebuilds and record imports each publish the running processor in a
 * volatile field, which is set before processing and cleared in a finally block. The progress
 * getters and isImportingOrRebuilding read those fields, and DbJournalInfo uses
 * isImportingOrRebuilding to decide whether to cache entry dates. Many remaining operations return
 * constants, do nothing or throw NotQuiteImplementedException.
 */
package core.traction.db.admin;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.PersistentQueueManager;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.atom.data.DbJournalDataService;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.admin.AbstractJournalManager;
import core.traction.journal.admin.LockManager;
import core.traction.journal.admin.RebuildIndicesException;
import core.traction.journal.admin.RebuildIndicesProgress;
import core.traction.journal.admin.event.AbstractJournalEventManager;
import core.traction.journal.record.log.RecordLog;
import core.traction.journal.record.log.RecordLogStats;
import core.traction.util.bootstrap.TractionServer;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.admin.ServerAdmin;
import tsi.file.FilePersistentQueueManager;
import tsi.sdk.JournalRequest_;

public class DbJournalManager extends AbstractJournalManager<DbJournalInfo, RepositoryManager, DbJournalDataService, Void>
{
  /**
   * Volatile so threads polling progress or import state see the processor set or cleared by the
   * working thread.
   */
  private volatile DbJournalRebuilder rebuilder;
  private volatile DbRecordImporter importer;


  // ----------------------------------------------------------------------------
  public static final DbJournalManager createInstance(DbJournalInfo journalInfo)
  {
    return new DbJournalManager(journalInfo);
  }

  // ----------------------------------------------------------------------------
  private DbJournalManager(DbJournalInfo journalInfo)
  {
    // Each manager gets its own new event manager but the singleton data service and the journal
    // info's transaction-wrapping DataServiceManager.
    super(journalInfo, new AbstractJournalEventManager(), DbJournalDataService.getInstance(), journalInfo.dataServiceManager);
  }

  // ----------------------------------------------------------------------------
  public final boolean isImportingOrRebuilding()
  {
    // Reports true while either an importer or a rebuilder is set. Both are cleared when their
    // processing ends.
    if(importer == null && rebuilder == null) return false;
    return true;
  }


  // ----------------------------------------------------------------------------
  public final void initialize(TractionServer service, GetProperty bootstrapProps) {}

  // ----------------------------------------------------------------------------
  public final void createNewJournal(DbJournalInfo ji)
    throws IOException
  {
    throw new NotQuiteImplementedException();
  }

  // ----------------------------------------------------------------------------
  public final boolean currentJournalIsWritable()
  {
    // Writability is decided by the repository query manager for this journal.
    return DbEngine.getRepositoryQueryManager(journalInfo).canWriteToJournal();
  }


  // ----------------------------------------------------------------------------
  public final boolean currentJournalInitialized()
  {
    // Always true.
    return true;
  }


  // ----------------------------------------------------------------------------
  public final void rebuildIndices()
    throws RebuildIndicesException
  {
    try
    {
      // The field is assigned before processing starts, so progress getters and
      // isImportingOrRebuilding see the rebuild while it runs.
      rebuilder = new DbJournalRebuilder();
      // Output goes to Debug.log. Any exception is wrapped in RebuildIndicesException, and the
      // finally block clears the field whether processing succeeds or fails.
      rebuilder.doProcessRecords(Debug.log, false);
    }
    catch(Exception e) { throw new RebuildIndicesException(e); }
    finally { rebuilder = null; }
  }

  // ----------------------------------------------------------------------------
  public final void updateFtBuildInterval()
  {
    
  }

  // ----------------------------------------------------------------------------
  public final void updateFtParseLocale()
  {
    
  }

  // ----------------------------------------------------------------------------
  public final void testRebuildIndices()
    throws RebuildIndicesException
  {
    // Only prints a notice; no rebuild or check is performed.
    Debug.err.println("[ nothing to do in testRebuildIndices yet ]");
  }

  // ----------------------------------------------------------------------------
  public final RebuildIndicesProgress getRebuildIndicesProgress()
  {
    throw new NotQuiteImplementedException();
  }

  // ----------------------------------------------------------------------------
  public final RecordLogStats getRebuildRecordsStats()
  {
    // Returns null whenever no rebuild is running, as does getRebuildProgressStats.
    return rebuilder == null ? null : rebuilder.getRecordsStats();
  }

  // ----------------------------------------------------------------------------
  public final RecordLogStats getRebuildProgressStats()
  {
    return rebuilder == null ? null : rebuilder.getProgressStats();
  }

  // ----------------------------------------------------------------------------
  public String getPercentRebuildComplete()
  {
    // Like the other rebuild getters, this returns null when no rebuild is running.
    final DbJournalRebuilder current = rebuilder;
    return current == null ? null : current.getPercentRecordProcessingComplete();
  }

  // ----------------------------------------------------------------------------
  public final void finishRecordImport()
    throws IOException
  {
    // The JAR path comes from the current journal in ServerAdmin's database list, not from this
    // manager's journalInfo. The key must be present and non-blank.
    final String jarFilePath =  
                  ConfiguredElement.getRequiredNonBlankProperty(ServerAdmin.getDbList().getCurrent().
                                            getJournalConfig().getConfiguration(), "import_records_jar_file_path");

    // The importer is cleared after processing, so isImportingOrRebuilding stops reporting it.
    try
    {
      // Created with true here and with false in the importRecords overload that takes a path.
      importer = DbRecordImporter.createInstance(jarFilePath, true);
      importer.doProcessRecords(Debug.log, false);
    }
    finally { importer = null; }
  }

  // ----------------------------------------------------------------------------
  public final void importRecords(PrintWriter out, JournalRequest_ jreq, String jarFilePath, boolean stopOnFatalError)
    throws IOException
  {
    // A blank path is rejected before any importer is created, so the importer field is never set
    // for it.
    StringUtil.checkNotBlankX(jarFilePath, "JAR file path");

    try
    {
      importer = DbRecordImporter.createInstance(jarFilePath, false);
      importer.doProcessRecords(out, stopOnFatalError, jreq);
    }
    finally { importer = null; }
  }
  
  // ----------------------------------------------------------------------------
  public void importRecords(PrintWriter out, JournalRequest_ jreq, RecordLog records, boolean stopOnFatalError) {
    try {
      // Imports from an already-built RecordLog, with no JAR file involved.
      importer = new DbRecordImporter(records);
      importer.doProcessRecords(out, stopOnFatalError, jreq);
    } finally { importer = null; }
  }

  // ----------------------------------------------------------------------------
  public final RecordLogStats getImportRecordsStats()
  {
    // Null when no import is running, as is getImportProgressStats.
    return importer == null ? null : importer.getRecordsStats();
  }

  // ----------------------------------------------------------------------------
  public final RecordLogStats getImportProgressStats()
  {
    return importer == null ? null : importer.getProgressStats();
  }

  // ----------------------------------------------------------------------------
  public final LockManager getLockManager()
  {
    // Locking is a no-op here; the supplier only provides Debug.err as the output stream.
    return LockManager.noOpLockManager(() -> Debug.err);
  }

  // ----------------------------------------------------------------------------
  public final boolean supportsProjectRename() { return true; }

  // ----------------------------------------------------------------------------
  public final boolean supportsProjectDelete() { return true; }

  // ----------------------------------------------------------------------------
  public final boolean supportsRecordImport() { return true; }


  // ----------------------------------------------------------------------------
  public final PersistentQueueManager getQueueManager()
  {
    // Uses the process-wide default file queue manager that DbJournalInfo.initEngineForThisJournal
    // initializes.
    return FilePersistentQueueManager.getDefaultInstance();
  }


  // ----------------------------------------------------------------------------
  @Override public final void notifyWebServiceReady() {}
}
// end of DbJournalManager
