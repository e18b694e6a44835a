/*
 * Persists each journal record as a JpaRecordLog row holding XML content, record date, user id,
 * record class name, a freshly generated id, a project id and an entry id. Entry records reuse
 * their own content when they carry it; every other record is serialized with a JAXB codec.
 * Storage joins a caller's open transaction or otherwise runs in a transaction of its own. The
 * erasure and project-deletion callbacks do nothing, so rows already stored are left in place.
 */
package core.traction.db.record.processor;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.util.JAXBCodec;

import core.traction.db.DbEngine;
import core.traction.db.jpa.JpaRecordLog;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.record.EntryRecord;
import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.LabelNameManagementRecord;
import core.traction.journal.record.NewProjectRecord;
import core.traction.journal.record.ProjectDeletionRecord;
import core.traction.journal.record.ProjectSettingsChangeRecord;
import core.traction.journal.record.processor.RecordLogger;

import java.util.Date;
import java.util.List;

public class DbRecordLogger extends RecordLogger {
    /**
     * Defaults to the engine's transaction manager; setRepositoryManager replaces it.
     */
    RepositoryManager repmgr = DbEngine.getRepositoryTransactionManager();
    
    /**
     * Codec bound to the record and content token packages, with no schema given.
     */
    static final JAXBCodec<JournalRecord> xml = JAXBCodec.forPackagesAndSchema("core.traction.journal.record:core.traction.journal.content.token", null);
    
    @Override
    protected void append(JournalRecord record) {
      String xmlstr = null;
      // An entry record's own content is stored verbatim; when that content is null, the codec
      // serialization below is used instead.
      if( record instanceof EntryRecord ) {
        xmlstr = ((EntryRecord)record).content;
      }
      if( xmlstr == null ) {
        xmlstr = xml.save(record);
      }
      Date recordDate = record.date;
      int userId = record.user.id;
      // A new id is generated on each call, so logging the same record twice yields two rows.
      String recordId = JdbcUtil.newIdString();
      String recordType = record.getClass().getSimpleName();
      long projectId = DbRecordLogger.getProjectId(record);
      // Stays 0 for any record that is not an EntryRecord.
      int entryId = 0;
      if( record instanceof EntryRecord ) {
        EntryRecord entryRecord = (EntryRecord)record;
        entryId = entryRecord.tractionId.entry;
      }
      JpaRecordLog log = new JpaRecordLog();
      log.setId(recordId);
      log.setRecordDate(recordDate);
      log.setUserId(userId);
      log.setRecordContent(xmlstr);
      log.setProjectId(projectId);
      log.setRecordType(recordType);
      log.setEntryId(entryId);
      boolean isLocalTx = false;
      // Joins a caller's open transaction when there is one; otherwise it commits its own. A
      // failed store in its own transaction is rolled back here.
      if( !repmgr.hasCurrentTransaction() ) {
        isLocalTx = true;
        repmgr.startTransaction();
      }
      try {
        repmgr.storeObject(log);
        if( isLocalTx ) {
          repmgr.commitTransaction(); 
        }
      } finally {
        if( isLocalTx ) {
          repmgr.cancelTransaction();
        }
      }
    }

    @Override
    protected void onEntriesErased(List<TractionId> erasedEntryIds) {
      // noop
    }

    @Override
    protected void onProjectDeleted(Project deletedProject) {
      // noop
    }

    /**
     * Picks the project id by casting the record to the class its type implies; a
     * PROJECT_SETTINGS_CHANGE record targeting project 7 yields 7, and any type not listed yields
     * -666.
     */
    public static final long getProjectId(JournalRecord record) {
      long projectId;
      switch(record.getType()) {
      case CONTENT_ENTRY_CREATION: // all of these carry a TractionId with a project
      case ENTRY_EDIT:
      case SINGLE_RECLASSIFY:
      case MULTI_RECLASSIFY:
      case ENTRY_STATUS_CHANGE:
      case ENTRY_ERASURE:
        projectId = ((EntryRecord)record).tractionId.project.id;
        break;
      case PROJECT_CREATION:
        projectId = ((NewProjectRecord)record).newProject.id;
        break;
      case LABEL_NAME_MANAGEMENT:
        projectId = ((LabelNameManagementRecord)record).project.id;
        break;
      case PROJECT_DELETION:
        projectId = ((ProjectDeletionRecord)record).target.id;
        break;
      case PROJECT_SETTINGS_CHANGE:
        projectId = ((ProjectSettingsChangeRecord)record).target.id;
        break;
      default:
        projectId = -666; // no project applies to other record types
        break;
      }
      return projectId;
    }

    public void setRepositoryManager(RepositoryManager rm){
      repmgr = rm;
    }

}
