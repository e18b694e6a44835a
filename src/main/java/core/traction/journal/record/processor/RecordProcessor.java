package core.traction.journal.record.processor;

import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.User_;
import core.traction.journal.record.JournalRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Contains shared processing code for a {@link JournalRecord}:
 * validation, the transaction steps, and filling in record properties
 * that the client hasn't set.
 */
public abstract class RecordProcessor<R extends JournalRecord,J extends JournalInfo<J>>
{
  /**
   * The fields are final. A processor handles exactly one record, and its single result is shared
   * by every step.
   */
  protected final R record;
  protected final Result result;
  protected final J journalInfo;

  
  protected RecordProcessor(R record, J journalInfo)
  {
    this.record = record;
    this.journalInfo = journalInfo;
    // A subclass's getEmptyResult runs here, before that subclass's own constructor body. It must
    // not use subclass fields.
    this.result = getEmptyResult();
  }
  
  
  /* ---------------------------------------------------------------------------
  ** Abstract methods
  ** ------------------------------------------------------------------------ */
  
  protected abstract Result getEmptyResult();
  
  /**
   * Should be used by implementers to save any extra properties that were
   * initialized in {@link #finishCustomResultProperties()}.
   */
  protected abstract void saveCustomRecordProperties();
  
  /**
   * Date of a successful processing, also used for records without a date.
   */
  protected abstract Date getSuccessfulProcessingDate();
  
  /**
   * May supply a UUID that replaces the record's UUID.
   * Returns null by default, which keeps the record's UUID.
   */
  protected String getRecordUuid() {
    // Overriding with a non-null value replaces record.uuid during saveRecordProperties.
    return null;
  }
  
  /**
   * This method shall be used by implementers to validate any properties
   * specific to the type of record being processed.
   */
  protected abstract void validateCustomRecordProperties()
    throws Exception;
  
  protected abstract void beginTransaction();
  
  /**
   * Performs the record's changes within the transaction.
   */
  protected abstract void processRecord()
      throws Exception;
  
  protected abstract void endTransaction();
  
  /** Called after the transaction has ended successfully.
   */
  protected abstract void onEndTransaction();
  
  protected abstract void cancelTransaction();
  
  protected abstract void preProcess()
      throws Exception;
  
  protected abstract void postProcess();
  
  protected abstract void finishCustomResultProperties();
  
  
  /* ---------------------------------------------------------------------------
  ** Results.
  ** ------------------------------------------------------------------------ */
  
  /**
   * @return true, if a fatal exception was recorded in the result.
   */
  public final boolean hadFatalException() {
    // Reflects only failures recorded in the result. Exceptions seen by a RecordLogger are tracked
    // separately.
    return result.getFatalException()!=null;
  }
  
  public R getRecord() {
    return record;
  }
  
  /**
   * Utility method catches all exceptions and records them instead of throwing
   * them back to the client.
   * If an exception occurs, the object's fatal exception value is set.
   */
  public final void safeValidateRecord()
  {
    try {
      validateRecord();
    }
    catch(Exception e) {
      // Only this validation step runs. Later steps are not triggered.
      result.setFatalException(e);
    }
  }
  
  /**
   * Utility method catches all exceptions and records them instead of throwing
   * them back to the client.
   * If an exception occurs, the object's fatal exception value is set.
   */
  public final void safePreProcess()
  {
    try {
      preProcess();
    }
    catch(Exception e) {
      result.setFatalException(e);
    }
  }
  
  /**
   * Utility method catches all exceptions and records them instead of throwing
   * them back to the client.
   * If an exception occurs, the object's fatal exception value is set.
   */
  public final void safeProcessRecord()
  {
    try {
      processRecord();
    }
    catch(Exception e) {
      result.setFatalException(e);
    }
  }
  
  public static abstract class Result
  {
    // result properties
    /**
     * If non-null, then the method returned with success.
     */
    public Date successfulProcessingDate = null;
    
    /**
     * Set through {@link #setFatalException}, typed by
     * {@link #getTypedFatalException}.
     */
    private Exception fatalException = null;
    
    /**
     * Non-fatal exceptions added through {@link #addException};
     * null until the first one is added.
     */
    public ArrayList<Exception> otherExceptions;

    public Result()
    {}
    
    /**
     * Implemented by subclasses to convert fatal exception types.
     * 
     * @param e exception being wrapped
     * @return An exception of the category expected by the subclass.
     * For instance, if the caller class expects {@link UserCreationException}
     * instances, this function will be implemented to return
     * {@link UserCreationException#fromException} calls for whatever passed
     * in the parameter.
     */
    protected abstract Exception getTypedFatalException(Exception e);
    
    /**
     * Wraps the exception by type.
     */
    public final void setFatalException(Exception e) {
      // Every stored fatal exception is already converted to the subclass's type. getters that
      // cast rely on this.
      fatalException = getTypedFatalException(e);
    }
    
    public Date getNewRecordDate() {
      return successfulProcessingDate;
    }
    
    
    /**
     * @return true, if a serious exception occurred during processing.
     */
    public final boolean hadFatalException() {
      return getFatalException()!=null;
    }
    
    public Exception getFatalException() {
      return fatalException;
    }
    
    /**
     * @return true, if non-fatal exceptions occurred during processing.
     */
    public final boolean hadOtherExceptions() {
      return otherExceptions!=null && !otherExceptions.isEmpty();
    }
    
    public final List<Exception> getOtherExceptions() {
      // Returns a copy, so callers cannot change the stored list. When none were added it returns
      // null, not an empty list.
      return hadOtherExceptions() ? new ArrayList<Exception>(otherExceptions) : null;
    }
    
    /**
     * Adds a non-fatal exception encountered after processing.
     */
    public void addException(Exception e)
    {
      if(otherExceptions==null) {
        otherExceptions = new ArrayList<Exception>();
      }
      Debug.log.println("Unexpected post-processing exception:");
      e.printStackTrace(Debug.log);
      otherExceptions.add(e);
    }
    
    @Override
    public String toString()
    {
      // Any fatal exception gives just "ERROR", and the success string is never built.
      if(hadFatalException()) {
        return "ERROR";
      }
      StringBuilder sb = new StringBuilder("Success");
      if(otherExceptions!=null && !otherExceptions.isEmpty()) {
        sb.append(" (");
        sb.append(otherExceptions.size());
        sb.append(" non-fatal exceptions)");
      }
      sb.append(": ");
      sb.append(getSuccessString());
      return sb.toString();
    }
    
    protected abstract String getSuccessString();
  }
  
  
  
  /* ---------------------------------------------------------------------------
  ** Implementation.
  ** ------------------------------------------------------------------------ */
  
  protected final void process_()
  {
    // if it fails validation, we're inconsistent, definitely don't do it
    try
    {
      // The steps run in order, and the first exception skips all the rest. Validation and
      // preProcess failures still reach cancelTransaction even though beginTransaction never ran.
      validateRecord();
      
      preProcess();
      
      beginTransaction();
      
      processRecord();
      
      endTransaction();
      
      onEndTransaction();
    }
    catch(Exception e)
    {
      result.setFatalException(e);
      
      // Cancelling runs after the fatal exception is stored, so the exception is not lost if
      // cancel itself fails.
      cancelTransaction();
    }
    
    // Results and record properties are written only on full success. finishResult must come
    // first, because the saves read what it set.
    if(result.fatalException==null)
    {
      finishResult();
      
      saveRecordProperties();
      
      postProcess();
    }
  }
  
  private final void validateRecord()
      throws Exception
  {
    validateBasicRecordProperties();
    validateCustomRecordProperties();
  }
  
  /**
   * Sets "final" processing result properties, right before they are
   * written to the {@link JournalRecord} itself.
   * 
   * This method calls {@link #finishProcessingDate()} and
   * {@link #finishCustomResultProperties()}.
   */
  protected final void finishResult() {
    finishProcessingDate();
    finishCustomResultProperties();
  }
  
  /**
   * Copies all processing result properties to the {@link JournalRecord}
   * instance being processed.
   * 
   * This method calls {@link #saveStandardRecordProperties()} and
   * {@link #saveCustomRecordProperties()}.
   */
  protected final void saveRecordProperties() {
    saveStandardRecordProperties();
    saveCustomRecordProperties();
  }
  
  
  private final void validateBasicRecordProperties()
    throws Exception
  {
    // Every record type needs the acting user. getUser relies on this.
    if(record.user==null) {
      throw new Exception(
          "Record must specify a UserField that indicates what user account"
          +" is performing the operation.");
    }
  }
  
  private final void finishProcessingDate()
  {
    result.successfulProcessingDate = getSuccessfulProcessingDate();
  }
  
  private final void saveStandardRecordProperties()
  {
    // replace UUID (if necessary)
    String uuid = getRecordUuid();
    if(uuid!=null) {
      record.uuid = uuid;
    }
    
    // process date
    if(record.date==null) {
      // A date already set on the record is kept. Otherwise the processing date fills it.
      record.date = getSuccessfulProcessingDate();
    }
  }
  
  
  protected User_ getUser() {
    return Engine.atoms.getUser(record.user.id);
  }
}
