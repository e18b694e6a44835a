package core.traction.journal.record.processor;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.record.ErasureRecord;
import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.ProjectDeletionRecord;
import core.traction.journal.record.TractionIdField;

import java.util.ArrayList;
import java.util.List;

/**
 * Journal logging and cache update responsibilities, kept apart from
 * {@link RecordProcessor}.
 */
public abstract class RecordLogger
{
  /**
   * Holds the last exception caught by safeLog. A later failure overwrites an earlier one, and the
   * field is never cleared.
   */
  private Exception fatalException = null;

  
  /* --------------------------------------------------------------------------
  ** Abstract methods.
  ** ----------------------------------------------------------------------- */

  protected abstract void append(JournalRecord record);
  
  protected abstract void onEntriesErased(List<TractionId> targets);
  
  protected abstract void onProjectDeleted(Project project);
  
  
  
  
  /* --------------------------------------------------------------------------
  ** Error handling.
  ** ----------------------------------------------------------------------- */
  public final boolean hadFatalException() {
    return fatalException!=null;
  }
  
  public final Exception getFatalException() {
    return fatalException;
  }



  
  
  /* --------------------------------------------------------------------------
  ** Recording the Journal.
  ** ----------------------------------------------------------------------- */
  
  /**
   * Utility method catches all exceptions and records them instead of throwing
   * them back to the client.
   * If an exception occurs, the object's fatal exception value is set.
   */
  public final void safeLog(JournalRecord record)
  {
    try {
      // All exceptions are swallowed. Callers must check hadFatalException afterwards.
      log(record);
    }
    catch(Exception e) {
      saveException(e);
    }
  }
  
  /**
   * Appends the journal record, then reports project deletions and entry
   * erasures.
   */
  public final void log(JournalRecord record)
  {
    Debug.records.println("[RecordLogger] logging record ",record,"...");
    
    // The record is appended before the deletion or erasure callbacks fire. If append throws, no
    // callback runs.
    append(record);
    
    if(record instanceof ProjectDeletionRecord)
    {
      ProjectDeletionRecord
        castRecord = (ProjectDeletionRecord)record;
      
      // Assumes a deletion record always has a target. ProjectDeletionRecordProcessor validation
      // rejects a null target.
      onProjectDeleted(castRecord.target.getProject());
    }
    else if(record instanceof ErasureRecord)
    {
      ErasureRecord castRecord = (ErasureRecord)record;
      
      // collect the IDs of the erased entries
      ArrayList<TractionId> targets =
          new ArrayList<TractionId>(castRecord.target.size());
      for(TractionIdField idf : castRecord.target) {
        targets.add(idf.getTractionId());
      }
      // Called with the erased IDs in the record's target order. An empty target gives an empty
      // list.
      onEntriesErased(targets);
    }
  }

  
  
  
  /* --------------------------------------------------------------------------
  ** Implementation
  ** ----------------------------------------------------------------------- */
  
  private final void saveException(Exception e) {
    fatalException = e;
  }
  
}
