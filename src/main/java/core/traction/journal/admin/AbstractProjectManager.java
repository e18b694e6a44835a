package core.traction.journal.admin;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.admin.event.ProjectEventManager;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.ProjectData;
import core.traction.journal.atom.data.ProjectDataService;
import core.traction.journal.record.ProjectSettingsChangeRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import tsi.admin.StandardAdminEventListeners;

/**
 * Abstract class implementing some common methods of the ProjectManager interface
 *
 * @param <J> The class of JournalInfo being used in this api
 * @param <D> The data settings record type of the journal
 * @param <P> The Project_ atom class
 * @param <S> Data Service for Projects
 * @param <A> Optional Auxiliary data
 */
public abstract class AbstractProjectManager<J extends JournalInfo<J>, D, P extends Project_, S extends ProjectDataService<?, A>, A>
        extends AbstractManager<J, D, P, ProjectEventManager<D, P>, S>
        implements ProjectManager<D, P> {

    /**
     * Receives the start, failed and finish callbacks around the digest eligibility writes.
     */
    private final DataServiceManager<? super ProjectSettingsChangeRecord, A> dataServiceManager;

    protected AbstractProjectManager(final J journalInfo, final ProjectEventManager<D, P> events, S dataService,
            DataServiceManager<? super ProjectSettingsChangeRecord, A> dataServiceManager) {
        super(journalInfo, events, dataService);
        this.dataServiceManager = dataServiceManager;
    }

    /**
     * Fetches the base of a settings change record
     * @return a new auto change settings record
     */
    private final ProjectSettingsChangeRecord getBaseAutoProjectSettingsRecord() {
        ProjectSettingsChangeRecord record = new ProjectSettingsChangeRecord();
        setBaseAutoAdminRecordProperties(record);
        return record;
    }

    @Override
    public final S getProjectDataService() {
        return dataService;
    }

    @Override
    public int getLastProjectId() {
        // Starts at -1, which equals PROJECT_ID_NOT_FOUND, so -1 is returned when there are no
        // projects. For example, projects with ids 3, 7 and 5 give 7.
        int lastId = -1;
        for (P project : atoms().getProjects()) {
            int id = project.getId();
            if (id > lastId) {
                lastId = id;
            }
        }
        return lastId;
    }

    @Override
    public final List<String> getProjectNames(final ActiveStatusFilter statusFilter) {
        List<P> projects = atoms().getProjects(statusFilter);
        // The list is presized to the number of projects, and names keep the order of the filtered
        // project list.
        List<String> names = new ArrayList<>(projects.size());
        for (P p : projects) {
            names.add(p.getName());
        }
        return names;
    }

    /**
     * {@inheritDoc}
     * --
     * Not implemented; always returns 0.
     */
    @Override
    public int getEntryCount(int projectId) {
        // TODO Implement getEntryCount
        return 0;
    }

    @Override
    public final void setDigestEligibility(final Set<Integer> setEnableDigest, final Set<Integer> setDisableDigest,
            int adminUserId)
                    throws IOException {
        //we need to check the states on the current digestable projects before we fire changes
        cleanDigestEligibleProjectsList(setEnableDigest, true);
        // Both caller sets are changed in place before any write. Projects already at the
        // requested value are removed, so only real changes are written and fired.
        cleanDigestEligibleProjectsList(setDisableDigest, false);
        if (!CollectionsUtil.isNullOrEmpty(setEnableDigest) || !CollectionsUtil.isNullOrEmpty(setDisableDigest)) {
            // The enable and disable changes share one record and one auxiliary value, so a
            // failure in either part reverts both.
            ProjectSettingsChangeRecord record = getBaseAutoProjectSettingsRecord();
            A auxiliary = dataServiceManager.onStartDataServiceChanges(record);
            try {
                if (!CollectionsUtil.isNullOrEmpty(setEnableDigest)) {
                    record.getSettingsChangesForWrite().put("isindigest",
                            NativeTypeConversion.booleanToString(true));
                    dataService.changePropertiesForExistingProjects(
                            setEnableDigest, record, auxiliary);
                }

                if (!CollectionsUtil.isNullOrEmpty(setDisableDigest)) {
                    // The same record is reused, so this put overwrites the "isindigest" value set
                    // for the enabled projects. That call has already finished by the time this
                    // runs.
                    record.getSettingsChangesForWrite().put("isindigest",
                            NativeTypeConversion.booleanToString(false));
                    dataService.changePropertiesForExistingProjects(
                            setDisableDigest, record, auxiliary);
                }
            } catch (RuntimeException e) {
                //reset to previous state
                dataServiceManager.onFailedDataServiceChanges(record, auxiliary);
                // An exception is reverted and passed on to the caller, and the finish callback is skipped.
                throw e;
            }
            //commit all changes
            dataServiceManager.onFinishDataServiceChanges(record, auxiliary);
        }

    }

    /**
     * gets matcher that tests if a project's digest eligibility already equals the given value
     * @param valueToSet
     * @return
     */
    private final Predicate<Integer> isInDigestMatcher(final boolean valueToSet) {
        return new Predicate<Integer>() {

            @Override
            public final boolean test(Integer projectId) {
                try {
                    ProjectData data = dataService.getProjectData(projectId);
                    Boolean propValue = SimpleProperties.loadBoolean(data.getProperties(),
                            "isindigest");
                    // This compares the Boolean against a boolean, so Java auto-unboxes it. A null
                    // property value therefore throws NullPointerException here, which the catch
                    // turns into false. The project is then kept as needing a change.
                    if (propValue != valueToSet) {
                        return false;
                    }
                    return true;
                } catch (Exception e) {
                    // If the project data cannot be loaded, the project stays in the set and the
                    // write is still attempted for it.
                    return false;
                }
            }
        };

    }

    /**
     * remove the projects from the set whose digest eligibility already has the given value
     * 
     */
    private final void cleanDigestEligibleProjectsList(final Set<Integer> setDigestEligibleProjects,
            final boolean valueToSet) {
        if (setDigestEligibleProjects == null) {
            return;
        }
        // A null set is left as null. Callers then treat it as empty through isNullOrEmpty.
        setDigestEligibleProjects.removeIf(isInDigestMatcher(valueToSet));
    }

    @Override
    public final void initStandardProjectChangeListener(Set<String> propertiesOfInterest) {
        events.addProjectChangeListener(propertiesOfInterest, StandardAdminEventListeners.getProjectChangeListener());
    }

}
