/*
 * Applies a project settings change to the TSI store and notifies listeners. The shared base's
 * saveSettingChanges calls save here, writes the admin record and then fires events. save_ reads
 * the current project data by id and only logs a requested rename or moderation switch. It records
 * an active-status change as a pending event and then hands the record to the project data service
 * to fill the admin record. safeFireSpecialEvents later sends that pending event for the project
 * looked up by the same id.
 */
package tsi.sdk.record.processor;

import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.event.AdminEventManager;
import core.traction.journal.admin.event.ProjectActiveChangeEvent;
import core.traction.journal.admin.event.ProjectEventManager;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.ProjectData;
import core.traction.journal.record.ProjectSettingsChangeRecord;
import core.traction.journal.record.processor.SettingsChangeUniquePropertiesTrackerWrapper;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.AdminRecord;
import tsi.admin.NoDbManager;
import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbProject;
import tsi.atom.data.TsiDbProjectDataService;

public class TsiDbProjectSettingsChangeRecordProcessor extends TsiDbSettingsChangeRecordProcessor<ProjectSettingsChangeRecord, TsiDbProject> {

    private final static TsiDbProjectDataService projectDataService() {
        // Resolves the data service through the current journal info from TsiDbAdminFactory, not
        // through this processor's journalInfo field.
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().admin().getProjectManager().getProjectDataService();
    }

    private final ProjectEventManager<NoDbManager, TsiDbProject> events;

    /**
     * Pending event set by save_ only when the active flag actually changes; null means nothing
     * extra is fired.
     */
    private ProjectActiveChangeEvent<NoDbManager> activeChangeEvent;

    public TsiDbProjectSettingsChangeRecordProcessor(ProjectSettingsChangeRecord record, TsiDbJournalInfo journalInfo) {
        super(record, journalInfo);
        // The project manager's events must be a ProjectEventManager for this
        // store's types.
        this.events = journalInfo.admin().getProjectManager().events();
    }

    @Override
    protected final void validateTarget() throws SettingsChangeException {
        if (record.target == null) {
            throw new SettingsChangeException("This ProjectSettingsChangeRecord is missing a target.");
        }

        // Requires a non-negative id, since save_ and getAtomTarget look the project up by id
        // only.
        if (record.target.id < 0) {
            throw new SettingsChangeException("This ProjectSettingsChangeRecord has incomplete target information.");
        }
    }

    @Override
    protected final SettingsChangeUniquePropertiesTrackerWrapper<Project_, ProjectSettingsChangeRecord> getUniquePropertyTrackerWrapper() {
        // Unique-property tracking is delegated to the shared project wrapper for this record.
        return SettingsChangeUniquePropertiesTrackerWrapper.forProjectSettingsChange(record);
    }

    @Override
    protected final void save(AdminRecord adminRec) throws SettingsChangeException {
        try {
            save_(adminRec);

        } catch (IOException e) {
            // IOException from reading project data or filling the admin record surfaces as
            // SettingsChangeException.
            throw SettingsChangeException.fromException(e);
        }
    }

    private final void save_(AdminRecord adminRec) throws IOException {
        Debug.records.println("[TsiDbProjectSettingsChangeRecordProcessor] Saving project properties.");

        TsiDbProjectDataService projSvc = TsiDbProjectSettingsChangeRecordProcessor.projectDataService();

        // Lookup is by id. validateTarget has already required a non-negative id.
        ProjectData projData = projSvc.getProjectData(record.target.id);

        // name change?
        if (record.target.name != null && !record.target.name.equals(projData.getName())) {
            // A rename is only logged here; this method applies no name change itself.
            Debug.records.println("[TsiDbProjectSettingsChangeRecordProcessor] TSI file-based journals do not support project rename at this time.");
        }

        // active status change?
        if (record.newActiveStatus != null && projData.isActive() != record.newActiveStatus.booleanValue()) {
            Debug.records.println("[TsiDbProjectSettingsChangeRecordProcessor] Toggling active status from ", Boolean.valueOf(projData.isActive()), " to ", record.newActiveStatus);
            activeChangeEvent = new ProjectActiveChangeEvent<NoDbManager>(null, record.newActiveStatus);
        }

        // moderation?
        if (!projData.isModerated() && record.enableModeration) {
            // Only logs; whether moderation is actually applied is left to
            // changePropertiesForExistingProject below.
            Debug.records.println("[TsiDbProjectSettingsChangeRecordProcessor] Enabling moderation status for " + projData.getName());
        }

        // Runs after the checks above, so the logged values are the ones before the change is
        // written into adminRec.
        projSvc.changePropertiesForExistingProject(record, adminRec);
    }

    @Override
    protected final void safeFireSpecialEvents() {
        if (activeChangeEvent != null) {
            // Runs after the admin record has been written, so listeners see the saved state.
            events.notifyProjectActiveChange(getAtomTarget(), activeChangeEvent);
        }
    }

    @Override
    protected final AdminEventManager<NoDbManager, TsiDbProject> getEventManager() {
        return events;
    }

    @Override
    protected final TsiDbProject getAtomTarget() {
        // Looks the project up fresh by id each time it is called.
        return journalInfo.atoms().getProject(record.target.id);
    }
}
