/*
 * Acts as the journal manager when the server runs without a journal. One eagerly created instance
 * answers the capability flags with false, hands out the shared no-op lock manager, and ignores
 * setup and listener calls. Events, rebuild, import and queue access throw
 * UnsupportedOperationException. It holds no state, so its methods can be called in any order and
 * any number of times.
 */
package tsi.admin;

import com.bralatix.sdk.PersistentQueueManager;
import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.admin.JournalManager;
import core.traction.journal.admin.LockManager;
import core.traction.journal.admin.RebuildIndicesProgress;
import core.traction.journal.admin.event.JournalEventManager;
import core.traction.journal.record.log.RecordLog;
import core.traction.journal.record.log.RecordLogStats;
import core.traction.util.bootstrap.TractionServer;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.sdk.JournalRequest_;

/**
 * Implementation of {@link JournalManager} when no journal exists.
 * <p>
 * All operations either do nothing, return fixed values, or throw
 * UnsupportedOperationExceptions.
 */
public final class NoJournalManager implements JournalManager<NoDbManager, NoJournalInfo> {

  /**
   * Built when the class loads, so getInstance never returns null and needs no locking.
   */
  private static final NoJournalManager instance = new NoJournalManager();

  public static final NoJournalManager getInstance() {
    return instance;
  }

  /**
   * Private, so the shared instance is the only one.
   */
  private NoJournalManager() {}

  @Override
  public final JournalEventManager<NoDbManager, NoJournalInfo> events() {
    throw new UnsupportedOperationException();
  }

  /**
   * Ignores both arguments, so repeated calls have no effect.
   */
  @Override
  public final void initialize(TractionServer srv, GetProperty props) {
    // Nothing to do here.
  }

  /** Always returns false --there is no current journal. */
  @Override
  public final boolean currentJournalIsWritable() {
    return false;
  }

  /** Always returns true --since there is no current journal, no initialization will ever occur. */
  @Override
  public final boolean currentJournalInitialized() {
    return true;
  }

  /**
   * The rebuild statistics and progress methods throw instead of returning empty values, so
   * callers get an exception rather than zero counts.
   */
  @Override
  public final RebuildIndicesProgress getRebuildIndicesProgress() {
    throw new UnsupportedOperationException();
  }

  @Override
  public final RecordLogStats getRebuildRecordsStats() {
    throw new UnsupportedOperationException();
  }

  @Override
  public final RecordLogStats getRebuildProgressStats() {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws before using out, so nothing is written to the writer; the RecordLog overload behaves
   * the same way.
   */
  @Override
  public final void importRecords(PrintWriter out, JournalRequest_ jreq, String jarFilePath, boolean stopOnFatalError) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void importRecords(PrintWriter out, final JournalRequest_ jreq, RecordLog log, boolean stopOnFatalError) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final RecordLogStats getImportRecordsStats() {
    throw new UnsupportedOperationException();
  }

  @Override
  public final RecordLogStats getImportProgressStats() {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns a usable object instead of throwing, so code that takes locks still runs when there is
   * no journal.
   */
  @Override
  public final LockManager getLockManager() {
    return LockManager.NO_OP_LOCK_MANAGER;
  }

  /**
   * All three supports* flags return false, so a caller that checks them first skips the rename,
   * delete and import operations.
   */
  @Override
  public final boolean supportsProjectRename() {
    return false;
  }

  @Override
  public final boolean supportsProjectDelete() {
    return false;
  }

  @Override
  public final boolean supportsRecordImport() {
    return false;
  }

  @Override
  public final PersistentQueueManager getQueueManager() {
    throw new UnsupportedOperationException();
  }

  /**
   * The empty body means a readiness notification changes nothing.
   */
  @Override
  public final void notifyWebServiceReady() {}

  @Override
  public final void initStandardJournalChangeListener(String[] names) {
    // no-op
  }

  /**
   * Declares IOException for the interface but never throws it.
   */
  @Override
  public final void migratePropertyNames() throws IOException {
    // no-op
  }

}
