/*
 * Declares how callers obtain a typed processor for each kind of journal record, or process a
 * record in one call and get back that processor type's Result. Content-entry records map to
 * EntryRecordProcessor variants, and project, user, deletion, label and move records have their
 * own processor types. Only the content-entry, new-project and new-user methods take a
 * JournalRequest_. The journal-info type J is fixed by the factory rather than passed per call, so
 * implementations must supply it to the processors they build. getRecordLogger and
 * getSingleTransactionWrapper support running several processors together under one logger.
 */
package core.traction.journal.record.processor;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.ContentEntryEditRecord;
import core.traction.journal.record.ErasureRecord;
import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.JournalSettingsChangeRecord;
import core.traction.journal.record.LabelNameManagementRecord;
import core.traction.journal.record.MoveEntriesRecord;
import core.traction.journal.record.MultiReclassifyRecord;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.journal.record.NewProjectRecord;
import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.ProjectDeletionRecord;
import core.traction.journal.record.ProjectSettingsChangeRecord;
import core.traction.journal.record.ServerSettingsChangeRecord;
import core.traction.journal.record.SingleReclassifyRecord;
import core.traction.journal.record.StatusChangeRecord;
import core.traction.journal.record.UserSettingsChangeRecord;

import java.io.PrintWriter;
import java.util.Collection;

import tsi.sdk.JournalRequest_;

/**
 * Provides {@link core.traction.journal.record.JournalRecord} processors
 * and some other services related to record processing.
 */
public interface ProcessorFactory<J extends JournalInfo<J>>
{
  /**
   * See {@link RecordLogger}.
   */
  public abstract RecordLogger getRecordLogger();
  
  
  

  /**
   * Every wrapped processor must share the record type R and journal type J, and the wrapper is
   * typed by that same pair.
   */
  public abstract <R extends JournalRecord> SingleTransactionRecordProcessor<R,J> getSingleTransactionWrapper(
      Collection<RecordProcessor<R,J>> processors,
      RecordLogger recordLogger);
  
  
  
  
  
/* --------------------------------------------------------------------------
** Individual Processors.
** ----------------------------------------------------------------------- */

  
  public abstract EntryRecordProcessor<NewContentEntryRecord,J> getArticleRecordProcessor(
      NewContentEntryRecord record,
      JournalRequest_ jreq);
  
  /**
   * Like the article variant, this returns an EntryRecordProcessor parameterised by the specific
   * record class, so its Result is the shared EntryRecordProcessor.Result type.
   */
  public abstract EntryRecordProcessor<ContentEntryEditRecord,J> getEditRecordProcessor(
      ContentEntryEditRecord record,
      JournalRequest_ jreq);
  
  public abstract EntryRecordProcessor<StatusChangeRecord,J> getStatusChangeRecordProcessor(
      StatusChangeRecord record,
      JournalRequest_ jreq);    
  
  public abstract EntryRecordProcessor<ErasureRecord,J> getErasureRecordProcessor(
      ErasureRecord record,
      JournalRequest_ jreq);     
  
  public abstract EntryRecordProcessor<SingleReclassifyRecord,J> getSingleReclassifyRecordProcessor(
      SingleReclassifyRecord record,
      JournalRequest_ jreq);  
  
  public abstract EntryRecordProcessor<MultiReclassifyRecord,J> getMultiReclassifyRecordProcessor(
      MultiReclassifyRecord record,
      JournalRequest_ jreq);
  
  
  /**
   * Project and user creation return their dedicated processor types rather than a shared base, so
   * callers get the nested typed Result from process().
   */
  public abstract NewProjectRecordProcessor<J> getNewProjectRecordProcessor(
      NewProjectRecord record,
      JournalRequest_ jreq);  
  /**
   * The returned processor's constructor also needs a J journal info, which the caller never
   * provides here, so the factory implementation must supply it.
   */
  public abstract NewUserRecordProcessor<J> getNewUserRecordProcessor(
      NewUserRecord record,
      JournalRequest_ jreq);    
  
  
  /**
   * The four settings-change variants take only the record, with no request object, and differ
   * only in the record class.
   */
  public abstract SettingsChangeRecordProcessor<UserSettingsChangeRecord,J>
      getUserSettingsChangeRecordProcessor(
          UserSettingsChangeRecord record);
  public abstract SettingsChangeRecordProcessor<ProjectSettingsChangeRecord,J>
      getProjectSettingsChangeRecordProcessor(
          ProjectSettingsChangeRecord record);
  public abstract SettingsChangeRecordProcessor<JournalSettingsChangeRecord,J>
      getJournalSettingsChangeRecordProcessor(
          JournalSettingsChangeRecord record);
  public abstract SettingsChangeRecordProcessor<ServerSettingsChangeRecord,J>
      getServerSettingsChangeRecordProcessor(
          ServerSettingsChangeRecord record);
  
  public abstract LabelNameManagementRecordProcessor<J>
      getLabelNameManagementRecordProcessor(
          LabelNameManagementRecord record);
  
  public abstract ProjectDeletionRecordProcessor<J>
      getProjectDeletionRecordProcessor(
          ProjectDeletionRecord record);
  
  public abstract MoveEntriesRecordProcessor<J>
      getMoveEntriesRecordProcessor(
          MoveEntriesRecord record);


  
  /**
   * The record is accepted as Object, so the compiler does not check its type, unlike the typed
   * process methods below. The result comes back as the base Result type, and the PrintWriter is
   * an extra output the typed methods lack.
   */
  public abstract RecordProcessor.Result processRecord(
      Object journalRecord,
      PrintWriter output,
      JournalRequest_ jreq);
  
  
  
  /**
   * Returns the processing outcome rather than the processor. A failure shows up as
   * hadFatalException on the Result, not as a thrown exception, when the processor's process_
   * pipeline is used.
   */
  public abstract EntryRecordProcessor.Result processArticleRecord(
      NewContentEntryRecord record,
      JournalRequest_ jreq);
  
  public abstract EntryRecordProcessor.Result processEditRecord(
      ContentEntryEditRecord record,
      JournalRequest_ jreq);
  
  public abstract EntryRecordProcessor.Result processStatusChangeRecord(
      StatusChangeRecord record,
      JournalRequest_ jreq);    
  
  public abstract EntryRecordProcessor.Result processErasureRecord(
      ErasureRecord record,
      JournalRequest_ jreq);     
  
  public abstract EntryRecordProcessor.Result processSingleReclassifyRecord(
      SingleReclassifyRecord record,
      JournalRequest_ jreq);  
  
  public abstract EntryRecordProcessor.Result processMultiReclassifyRecord(
      MultiReclassifyRecord record,
      JournalRequest_ jreq);
  
  
  public abstract NewProjectRecordProcessor.Result processNewProjectRecord(
      NewProjectRecord record,
      JournalRequest_ jreq);  
  
  /**
   * The returned Result carries the created User_ on success, and creationException() on failure.
   */
  public abstract NewUserRecordProcessor.Result processNewUserRecord(
      NewUserRecord record,
      JournalRequest_ jreq);    
  
  
  public abstract SettingsChangeRecordProcessor.Result processUserSettingsChangeRecord(
      UserSettingsChangeRecord record);
  
  public abstract SettingsChangeRecordProcessor.Result processProjectSettingsChangeRecord(
      ProjectSettingsChangeRecord record);
  
  public abstract SettingsChangeRecordProcessor.Result processJournalSettingsChangeRecord(
      JournalSettingsChangeRecord record);
  
  public abstract SettingsChangeRecordProcessor.Result processServerSettingsChangeRecord(
      ServerSettingsChangeRecord record);
  
  public abstract LabelNameManagementRecordProcessor.Result processLabelNameManagementRecord(
      LabelNameManagementRecord record);
  
  public abstract ProjectDeletionRecordProcessor.Result processProjectDeletionRecord(
      ProjectDeletionRecord record);
  
  /**
   * The deletion and move methods, like the settings methods, take no request object.
   */
  public abstract MoveEntriesRecordProcessor.Result processMoveEntriesRecord(
      MoveEntriesRecord record);
  
}
