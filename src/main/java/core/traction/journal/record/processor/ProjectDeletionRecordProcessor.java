/*
 * Checks that a project-deletion record names both the project to delete and a destination
 * project, then runs the shared processing pipeline through process(). Each check throws
 * ProjectDeletionException with a message naming the missing field, and validation stops at the
 * first failure. No result or record properties beyond the shared ones are filled in. The nested
 * Result logs and converts fatal exceptions to ProjectDeletionException, which lets
 * deletionException cast them safely.
 */
package core.traction.journal.record.processor;

import com.bralatix.sdk.admin.ProjectDeletionException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.ProjectDeletionRecord;

/**
 * Base class for processing a project-deletion record.
 * Its nested {@link Result} is the result class for that processing.
 */
public abstract class ProjectDeletionRecordProcessor<J extends JournalInfo<J>>
  extends RecordProcessor<ProjectDeletionRecord,J>
{
  public ProjectDeletionRecordProcessor(ProjectDeletionRecord record, J journalInfo)
  {
    super(record,journalInfo);
  }
  
  
  
  
  
  /* --------------------------------------------------------------------------
  ** Results.
  ** ----------------------------------------------------------------------- */
  
  @Override
  protected RecordProcessor.Result getEmptyResult() {
    return new Result();
  }
  
  public final Result process()
  {
    Debug.records.println("[ProjectDeletionRecordProcessor] process");
    process_();
    // Returns the same object getResult returns, cast to this class's nested Result.
    return projectDeletionResult();
  }
  
  public Result getResult() {
    return projectDeletionResult();
  }
  protected Result projectDeletionResult() {
    return (Result)result;
  }
  
  public static class Result
    extends RecordProcessor.Result
  {
    @Override
    protected Exception getTypedFatalException(Exception e)
    {
      // The trace is written to the debug log before wrapping, so the original stack stays visible
      // even though callers only see the converted exception.
      Debug.log.println("This exception occurred while attempting to delete a project:");
      e.printStackTrace(Debug.log);
      return ProjectDeletionException.fromException(e);
    }
    
    public ProjectDeletionException deletionException() {
      return (ProjectDeletionException)getFatalException();
    }
    
    @Override
    protected String getSuccessString()
    {
      // A fixed string: it does not identify which project was deleted.
      return "project deleted";
    }
  }
  
  
  
  
  
  
  
  /* --------------------------------------------------------------------------
  ** VALIDATION.
  ** ----------------------------------------------------------------------- */
  
  @Override
  protected void validateCustomRecordProperties()
    throws Exception
  {
    // The target is checked first, so a record missing both fields reports only the missing
    // target.
    validateTarget();
    validateTransplantAdmin();
  }
  
  private final void validateTarget()
    throws ProjectDeletionException
  {
    if(record.target==null) {
      throw new ProjectDeletionException(
          "ProjectDeletionRecord must specify a target field that contains"
          +" the ID of the project to be deleted.");
    }
  }
  
  private final void validateTransplantAdmin()
    throws ProjectDeletionException
  {
    if(record.transplantAdminDestination==null) {
      throw new ProjectDeletionException(
          "ProjectDeletionRecord must specify a transplantAdminDestination"
          +" field that contains the ID of the project into which any \"live\""
          +" cross-project erasures and label change entries can be"
          +" transplanted.");
    }
  }
  
  
  
  
  

  @Override
  protected void finishCustomResultProperties() {
    // no custom properties
  }
  
  
  @Override
  protected void saveCustomRecordProperties()
  {
    // no custom properties
  }
}
