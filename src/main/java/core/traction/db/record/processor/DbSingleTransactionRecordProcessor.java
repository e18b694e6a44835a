/*
 * Runs a collection of record processors plus a record logger, as driven by the base class, inside
 * one repository transaction. The begin, commit and cancel hooks all map onto the single
 * RepositoryManager given to or resolved by the constructor.
 */
package core.traction.db.record.processor;

import core.traction.db.DbEngine;
import core.traction.db.admin.DbJournalInfo;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.processor.RecordLogger;
import core.traction.journal.record.processor.RecordProcessor;
import core.traction.journal.record.processor.SingleTransactionRecordProcessor;

import java.util.Collection;

public class DbSingleTransactionRecordProcessor<R extends JournalRecord> extends SingleTransactionRecordProcessor<R, DbJournalInfo>
{
  private final RepositoryManager rm;
  
  public DbSingleTransactionRecordProcessor(Collection<? extends RecordProcessor<R, DbJournalInfo>> processors, RecordLogger logger, RepositoryManager rm)
  {
    // The raw cast lets the wildcard-typed collection pass to the base constructor's parameter
    // type.
    super((Collection) processors, logger);
    this.rm = rm;
  }

  public DbSingleTransactionRecordProcessor(Collection<? extends RecordProcessor<R, DbJournalInfo>> processors, RecordLogger logger, DbJournalInfo journalInfo)
  {
    // Resolves the transaction manager from the journal info, then delegates to the other
    // constructor.
    this(processors, logger, DbEngine.getRepositoryTransactionManager(journalInfo));
  }
  
  @Override
  protected void beginTransaction()
  {
    rm.startTransaction();
  }

  @Override
  protected void endTransaction()
  {
    rm.commitTransaction();
  }

  @Override
  protected void cancelTransaction()
  {
    rm.cancelTransaction();
  }
}
