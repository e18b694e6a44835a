/*
 * Processes a journal record that adds label names to one project and changes the settings of
 * existing label names there. Validation requires a project that passes checkValidProjectQ and at
 * least one addition or change. preProcess then passes additions to a NewLabelNameBatchManager and
 * checks that every changed label exists, setting updateRs when there is work. processRecord
 * stamps a candidate date and calls the subclass hooks in the order start, manage, end. Afterwards
 * the result lists the created and changed label names, and the uuids and ids of new labels are
 * written back into the record's fields.
 */
package core.traction.journal.record.processor;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.LabelNameManagementException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.LabelNameManagementRecord;
import core.traction.journal.record.LabelNameSettingsChangeRecord;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.UserContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public abstract class LabelNameManagementRecordProcessor<J extends JournalInfo<J>>
  extends RecordProcessor<LabelNameManagementRecord,J>
  implements NewLabelNameBatchManager.Processor
{
  /**
   * Set to true by checkAdditions when the manager reports new names, and once for each change
   * that passes checkChanges; nothing here resets it.
   */
  protected boolean updateRs;
  
  private final NewLabelNameBatchManager additionManager;
  
  /**
   * Set at the start of processRecord; it becomes modDate only when a subclass calls
   * assertOperationComplete, so until then getSuccessfulProcessingDate returns null.
   */
  private Date candidateDate;
  
  private Date modDate;
  
  public LabelNameManagementRecordProcessor(LabelNameManagementRecord record, J journalInfo)
  {
    super(record,journalInfo);
    // The project is looked up here, before validateProject runs, so a missing record.project
    // yields a null project and is reported later by validateProject.
    this.additionManager = new NewLabelNameBatchManager(
      this,(record.project==null) ? null : journalInfo.atoms().getProject(record.project.id)
    );
  }
  
  /**
   * Subclasses call this once their work has succeeded, which promotes the date taken before the
   * hooks ran to the successful processing date.
   */
  protected final void assertOperationComplete() { this.modDate=this.candidateDate; }
  
  protected final Date getCandidateDate() { return this.candidateDate; }
  
  @Override
  protected Date getSuccessfulProcessingDate() { return this.modDate; }
  
  @Override
  protected RecordProcessor.Result getEmptyResult() {
    return new LabelNameManagementRecordProcessor.Result();
  }
  
  /**
   * Runs the base class's processing sequence and then returns its result cast to this processor's
   * Result type.
   */
  public final LabelNameManagementRecordProcessor.Result process()
  {
    Debug.records.println("[LabelNameManagementRecordProcessor] process");
    process_();
    return labelNameManagementResult();
  }
  
  public LabelNameManagementRecordProcessor.Result getResult() {
    return labelNameManagementResult();
  }
  
  /**
   * The cast expects the base result object to be an instance of this class's Result, which is the
   * type getEmptyResult creates.
   */
  protected LabelNameManagementRecordProcessor.Result labelNameManagementResult() {
    return (LabelNameManagementRecordProcessor.Result)this.result;
  }
  
  public static class Result
    extends RecordProcessor.Result
  {
    public List<LabelName> createdLabelNames;
    public List<LabelName> changedLabelNames;
    
    /**
     * Converts any fatal exception into a LabelNameManagementException, which is what
     * labelNameManagementException casts getFatalException back to.
     */
    @Override
    protected Exception getTypedFatalException(Exception e) {
      return LabelNameManagementException.fromException(e);
    }
    
    public LabelNameManagementException labelNameManagementException() {
      return (LabelNameManagementException)getFatalException();
    }
    
    @Override
    protected String getSuccessString() {
      return "label name management complete";
    }
  }
  
  @Override
  protected void validateCustomRecordProperties()
    throws LabelNameManagementException
  {
    validateProject();
    validateLabelNames();
  }
  
  private final void validateProject()
    throws LabelNameManagementException
  {
    // The null check comes first so that checkValidProjectQ can rely on record.project being set.
    if (this.record.project==null)
      throw new LabelNameManagementException(
        "LabelNameManagementRecord must specify a ProjectField "+
        "indicates the project to which the label names being managed "+
        "belong.",0);
    if (!checkValidProjectQ())
      throw new LabelNameManagementException(
        "This LabelNameManagementRecord's project field did not refer "+
        "to a valid project.",0
      );
  }
  
  protected abstract boolean checkValidProjectQ();
  
  /**
   * Succeeds as soon as either list is non-empty. For example, an empty additions list with one
   * change returns at the changes check, while both lists null or empty throw with code 0.
   */
  private final void validateLabelNames()
    throws LabelNameManagementException
  {
    if ((this.record.additions!=null)&&
        !this.record.additions.isEmpty())
      return;
    if ((this.record.changes!=null)&&
        !this.record.changes.isEmpty())
      return;
    throw new LabelNameManagementException(
      "LabelNameManagementRecord must specify at least one "+
      "LabelNameField object indicating a label name to be "+
      "added or changed.",0
    );
  }
  
  @Override
  protected void preProcess()
    throws Exception
  {
    // Runs before any checks, even when one of the two lists is empty.
    onCheckStart();
    if ((this.record.additions!=null)&&
        !this.record.additions.isEmpty())
      checkAdditions();
    if ((this.record.changes!=null)&&
        !this.record.changes.isEmpty())
      checkChanges();
  }
  
  protected abstract void onCheckStart();
  
  private void checkAdditions()
    throws LabelNameManagementException
  {
    this.additionManager.addNewLabels(this.record.additions);
    if (this.additionManager.hasNewLabelNames())
      this.updateRs=true;
  }
  
  private void checkChanges()
    throws LabelNameManagementException
  {
    // The project is used only to build the log and error messages below.
    Project proj = this.journalInfo.atoms().getProject(this.record.project.id);
    for (LabelNameSettingsChangeRecord change : this.record.changes) {
      LabelType type = LabelType.fromString(change.target.typeName);
      // The subclass lookup returns null when the label is not in the project. The first missing
      // label stops the check with code 3, although earlier changes have already set updateRs.
      LabelName existingLabelName = getLabelName(type,change.target.name);
      if (existingLabelName==null) {
        Debug.records.println(
          "[LabelNameManagementRecordProcessor] "+
          "Attempting to change the properties of the label name ",
          type.getName(),":",change.target.name,
          ": this label name does not exist in the project ",
          proj.getName()," (",proj.getId(),")."
        );
        throw new LabelNameManagementException(
          i18n.core(
            "psetup_categories_error_message_manage_non_existent_labelname",
            new String [] { type.getName(),
                            change.target.name,
                            proj.getName() } ),
          3
        );
      }
      this.updateRs=true;
    }
  }
  
  @Override
  protected void processRecord()
    throws LabelNameManagementException,IOException
  {
    // Validation has already required record.project; the project here only feeds the log line.
    Project proj = this.journalInfo.atoms().getProject(this.record.project.id);
    Debug.records.println(
      "[LabelNameManagementRecordProcessor] Managing labels for project ",
      proj.getName()," / ",proj.getId());
    // A new date is taken on each call, before any hook runs.
    this.candidateDate = new Date();
    onStartManageLabelNames();
    manageLabelNames();
    onEndManageLabelNames();
  }
  
  private final void manageLabelNames()
    throws LabelNameManagementException,IOException
  {
    // The collection of new names is passed even when it is empty, as happens when the record
    // carries only changes.
    if (hasAdditions()||hasChanges())
      manageLabelNames(this.additionManager.getNewLabelNames());
  }
  
  private final boolean hasAdditions() { return additionManager.hasNewLabelNames(); }
  
  /**
   * Unlike hasAdditions, which asks the manager, this reads the record directly, so an addition
   * the manager did not turn into a new name does not count.
   */
  private final boolean hasChanges() {
    if (CollectionsUtil.isNullOrEmpty(this.record.changes))
      return false;
    else
      return true;
  }

  protected abstract void onStartManageLabelNames() throws LabelNameManagementException;
  
  protected abstract void onEndManageLabelNames() throws LabelNameManagementException;
  
  protected abstract void manageLabelNames(Collection <NewLabelNameBatchManager.NewLabelName> newLabelNames)
    throws LabelNameManagementException,IOException;
  
  @Override
  protected final void postProcess()
  {
  }
  
  @Override
  protected void finishCustomResultProperties()
  {
    // Each list is built only when its case applies, so createdLabelNames or changedLabelNames
    // otherwise stays null.
    if (hasAdditions()) {
      List<LabelName> created = labelNameManagementResult().createdLabelNames = new ArrayList<LabelName>();
      for (NewLabelNameBatchManager.NewLabelName nln : this.additionManager.getNewLabelNames())
        created.add(nln.getLabelNameField().getLabelName(this.journalInfo.atoms()));
    }
    
    if (hasChanges()) {
      List<LabelName> changed = labelNameManagementResult().changedLabelNames = new ArrayList<LabelName>();
      for (LabelNameSettingsChangeRecord changeRecord : this.record.changes)
        changed.add(changeRecord.getLabelName(this.journalInfo.atoms()));
    }
  }
  
  @Override
  protected void saveCustomRecordProperties()
  {
    saveNewLabelIds();
  }
  
  private final void saveNewLabelIds()
  {
    // For each new name whose subclass uuid is non-null, the uuid and id are written onto that
    // name's LabelNameField. A null uuid leaves the field unchanged.
    if (CollectionsUtil.isNullOrEmpty(this.record.additions))
      return;
    
    for (NewLabelNameBatchManager.NewLabelName nln : this.additionManager.getNewLabelNames())
    {
      String newLabelUuid = getNewLabelUuid(nln);
      if (newLabelUuid!=null) {
        LabelNameField lnf = nln.getLabelNameField();
        lnf.uuid = newLabelUuid;
        lnf.id = getNewLabelId(nln);
      }
    }
  }
  
  protected abstract String getNewLabelUuid(NewLabelNameBatchManager.NewLabelName nln);
  
  protected abstract long getNewLabelId(NewLabelNameBatchManager.NewLabelName nln);
  
  protected abstract LabelName getLabelName(LabelType type,String labelName);
  
  @Override
  public final UserContext getUserContext() {
    // The context is always that of the user named in the record, wrapped by OtherUserContext.
    return OtherUserContext.forUser(this.record.user.getUser());
  }
}
