/*
 * Creates the entry for a status change record, with the entry type chosen from the record's
 * action name; every other hook does nothing.
 */
package core.traction.db.record.processor;

import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.edit.SubmitException;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.jpa.JpaEntry;
import core.traction.journal.record.StatusChangeRecord;

import tsi.sdk.JournalRequest_;

public class DbStatusChangeRecordProcessor extends DbEntryRecordProcessor<StatusChangeRecord>
{
  public DbStatusChangeRecordProcessor(StatusChangeRecord record, DbJournalInfo journalInfo, JournalRequest_ jreq)
  {
    super(record, journalInfo, jreq);
  }

  @Override
  protected void setupOperations() throws SubmitException
  {
    // Nothing needed for status changes
  }
  
  @Override
  protected JpaEntry createJpaEntry()
  {
    JpaEntry ret = JpaEntry.newEntry();

    // The record's action string is looked up as a StatusChangeAction, and that action supplies
    // the entry type.
    ret.setEntryType(NewStatusChange.StatusChangeAction.fromName(record.action).getEntryType());

    return ret;
  }

  @Override
  protected void setOther() throws SubmitException
  {
    // no other details to set
  }

  @Override
  protected void postProcess()
  {
    // no post-processing needed for a status change
  }
}
