/*
 * Applies a project settings change record to the stored JPA project. It validates the target,
 * loads the project by id, then renames it, toggles its active flag and sets its display name,
 * firing rename and active-change events through the project manager's event manager. A rename
 * also appends an entry to an XML rename history. That history is read from the record's settings
 * map, marshalled through a lazily built JAXB context shared by all instances, and queued on the
 * base class's property updater. The base class's saveSettingChanges fixes the call order: load,
 * build updater, modify, merge, then onUpdate.
 */
package core.traction.db.record.processor;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.admin.DbProjectManager;
import core.traction.db.atom.DbProject;
import core.traction.db.jpa.JpaProject;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.admin.event.AdminEventManager;
import core.traction.journal.admin.event.ProjectActiveChangeEvent;
import core.traction.journal.admin.event.ProjectEventManager;
import core.traction.journal.admin.event.ProjectRenameEvent;
import core.traction.journal.atom.Project_;
import core.traction.journal.record.ProjectSettingsChangeRecord;
import core.traction.journal.record.processor.SettingsChangeUniquePropertiesTrackerWrapper;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.stream.XMLInputFactory;

import tsi.util.ThreadLocalData_;

public final class DbProjectSettingsChangeRecordProcessor
  extends DbSettingsChangeRecordProcessor<ProjectSettingsChangeRecord, DbProject, JpaProject> {
  private final DbProjectManager projMgr;
  /**
   * Reserved settings key holding the marshalled rename history; saveProjectRenameInfo reads it
   * from the record's writable settings map and writes the new value back through the updater.
   */
  private static final String PROP_NAME_HISTORY = "__name_history";

  public DbProjectSettingsChangeRecordProcessor(final ProjectSettingsChangeRecord record,
    final DbJournalInfo journalInfo) {
    super(record, journalInfo);
    projMgr = journalInfo.admin().getProjectManager();
  }

  @Override
  protected final void validateTarget() throws SettingsChangeException {
    if (record.target == null) {
      throw new SettingsChangeException("This ProjectSettingsChangeRecord is missing a target.");
    }
    // Negative ids and blank names are rejected, while an id of 0 passes; a name of "  " trims to
    // length 0 and fails.
    if (record.target.id < 0 || record.target.name == null || record.target.name.trim().length() == 0) {
      throw new SettingsChangeException("This ProjectSettingsChangeRecord has incomplete target information.");
    }
  }

  @Override
  protected final void saveTargetUuid() {
    // getJpaObjectId reads the base class's jpaObj, which is only assigned in onEndTransaction, so
    // this needs the transaction to have ended first.
    record.target.uuid = getJpaObjectId();
  }

  @Override
  protected final SettingsChangeUniquePropertiesTrackerWrapper<Project_, ProjectSettingsChangeRecord> getUniquePropertyTrackerWrapper() {
    return SettingsChangeUniquePropertiesTrackerWrapper.forProjectSettingsChange(record);
  }

  @Override
  protected final JpaProject getJpaObject() {
    return rm.getProjectManager().getProjectById(record.target.id);
  }

  @Override
  protected final void modifyJpaObject() {
    final DbProject targetSdkProj = getAtomTarget();
    final String newProjectName = record.target.name;
    // The stored name is captured before setName so that it can go into both the rename history
    // and the rename event.
    final String oldProjectName = candidateJpaObj.getName();
    final String newProjectDisplayName = record.settingsChanges == null ? null
      : record.settingsChanges.get("displayname");

    // A rename happens only when the names differ; if the record names "Alpha" and the stored
    // project is already "Alpha", no history entry or event is produced.
    if (newProjectName != null && !newProjectName.equals(oldProjectName)) {
      Debug.records.println(
        "[DbProjectSettingsChangeRecordProcessor] Renaming project ", Integer.valueOf(candidateJpaObj.getProjectId()),
        " from '", candidateJpaObj.getName(), "' to '", newProjectName, "'.");
      // History is written through the updater, which initUpdater builds before modifyJpaObject
      // runs, so the entry is merged together with the record's other settings.
      saveProjectRenameInfo(newProjectName, oldProjectName);
      candidateJpaObj.setName(newProjectName);
      ((ProjectEventManager) projMgr.events()).notifyProjectRename(targetSdkProj,
        new ProjectRenameEvent(rm, oldProjectName, newProjectName));
    }
    // A record without newActiveStatus leaves the current active status untouched.
    if (record.newActiveStatus != null && candidateJpaObj.getIsActive() != record.newActiveStatus.booleanValue()) {
      Debug.records.println("[DbProjectSettingsChangeRecordProcessor] Toggling active status from ",
        Boolean.valueOf(candidateJpaObj.getIsActive()), " to ", record.newActiveStatus);
      candidateJpaObj.setIsActive(record.newActiveStatus);
      ((ProjectEventManager) projMgr.events()).notifyProjectActiveChange(targetSdkProj,
        new ProjectActiveChangeEvent(rm, record.newActiveStatus));
    }
    // Any non-null "displayname" in the settings map is applied, even when it equals the current
    // value; no event is fired for it.
    if (newProjectDisplayName != null) {
      Debug.records.println("[DbProjectSettingsChangeRecordProcessor] Changing display name from ",
        candidateJpaObj.getDisplayName(), " to ", newProjectDisplayName);
      candidateJpaObj.setDisplayName(newProjectDisplayName);
    }
  }

  @Override protected final void onUpdate() {
    // Stamps the record with the processing time and flushes pending changes before effective
    // permissions are recomputed for the project.
    record.date = new Date();
    rm.flush();
    rm.getUserManager().refreshEffectivePermissions(candidateJpaObj);
  }

  @Override
  protected final void postProcess() {
    // no post-processing needed for a project
  }

  private final void saveProjectRenameInfo(final String newProjectName, final String oldProjectName) {
    // On the first rename no history exists yet, so getRenameHistory logs a warning, returns null,
    // and a new empty history is started below.
    String projRenameInfo = record.getSettingsChangesForWrite().get(PROP_NAME_HISTORY);
    ProjectRenameHistory hist = getRenameHistory(projRenameInfo);
    if (hist == null) {
      hist = new ProjectRenameHistory();
      hist.list = new ArrayList<ProjectRenameInfo>();
    }
    // Each entry records the current thread's user id, the old and new names, and the current
    // time, which the constructor sets.
    hist.list.add(new ProjectRenameInfo(ThreadLocalData_.getUser().getId(), oldProjectName, newProjectName));
    projRenameInfo = getRenameHistoryString(hist);
    updater.putProperty(PROP_NAME_HISTORY, projRenameInfo);
  }

// Jaxb marshalling methods -----------------------------------------------------------------------------------------
  private static JAXBContext jaxbContext;
  private static final Object c_lock = new Object();

  /**
   * The context is built once under c_lock and shared by every instance; if creation fails the
   * field stays null, so the next call tries again.
   */
  private static final JAXBContext getJaxbContext() {
    synchronized (c_lock) {
      if (jaxbContext == null) {
        try {
          jaxbContext = JAXBContext.newInstance(new Class[] { ProjectRenameHistory.class, ProjectRenameInfo.class });
        } catch (final JAXBException e) {
          throw new TractionRuntimeException(e);
        }
      }
    }
    return jaxbContext;
  }

  private static final String getRenameHistoryString(final ProjectRenameHistory hist) {
    try {
      final StringWriter writer = new StringWriter();
      final Marshaller marshaller = getJaxbContext().createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
      marshaller.marshal(hist, writer);
      // Output is formatted XML with surrounding whitespace trimmed before it is stored as the
      // property value.
      return writer.toString().trim();
    } catch (final Exception e) {
      Debug.logError(e, "[DbProjectSettingsChangeRecordProcessor] getRenameHistoryString failed");
      throw new TractionRuntimeException(e);
    }
  }

  private static final ProjectRenameHistory getRenameHistory(final String histString) {
    if (histString == null) {
      Debug.logWarning(Debug.records,
        "[DbProjectSettingsChangeRecordProcessor] null history string passed to getRenameHistory");
      return null;
    }
    try {
      // parse without DTDs or external entities
      final XMLInputFactory xif = XMLInputFactory.newFactory();
      xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      // A parse failure or a root element that is not a ProjectRenameHistory is logged and
      // rethrown as TractionRuntimeException, which aborts the settings change.
      return (ProjectRenameHistory)getJaxbContext().createUnmarshaller()
        .unmarshal(xif.createXMLStreamReader(new StringReader(histString)));
    } catch (final Exception e) {
      Debug.logError(e, "[DbProjectSettingsChangeRecordProcessor] getRenameHistory failed");
      throw new TractionRuntimeException(e);
    }
  }

  /**
   * XML root of the rename history; with FIELD access JAXB binds the private list directly,
   * keeping entries in the order they were appended.
   */
  @XmlRootElement
  @XmlAccessorType(XmlAccessType.FIELD)
  protected static final class ProjectRenameHistory {
    private ArrayList<ProjectRenameInfo> list;

    public ProjectRenameHistory() {
      super();
    }

    @Override
    public final String toString() {
      return list.toString();
    }
  }

  /**
   * A single rename entry; JAXB uses the no-arg constructor when unmarshalling, and the other
   * constructor stamps the current time.
   */
  @XmlType
  @XmlAccessorType(XmlAccessType.FIELD)
  protected static final class ProjectRenameInfo {
    private int userId;
    private Date when;
    private String oldName;
    private String newName;

    public ProjectRenameInfo() {
      super();
    }

    public ProjectRenameInfo(final int userId, final String oldName, final String newName) {
      this.userId = userId;
      this.when = new Date();
      this.oldName = oldName;
      this.newName = newName;
    }

    @Override
    public final String toString() {
      return "User " + userId + " renamed this project from '" + oldName + "' to '" + newName + "'";
    }

    public final Date getDate() {
      // Returns a copy, so callers cannot alter the stored timestamp.
      return new Date(when.getTime());
    }
  }

  @Override
  protected final AdminEventManager<RepositoryManager, DbProject> getAdminEventManager() {
    // The base class's initUpdater builds its property change tracker from this manager.
    return projMgr.events();
  }

  @Override
  public final DbProject getAtomTarget() {
    // Resolves the record's target to a project atom through the journal info's atoms.
    return record.target.getProject(journalInfo.atoms());
  }
}
