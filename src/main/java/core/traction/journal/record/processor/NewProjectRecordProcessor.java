/*
 * Turns a new-project record into a project. preProcess feeds the record's label names into a
 * NewLabelNameBatchManager that has no target project. The validation hooks check the new ID and
 * name. processRecord holds a unique-properties ticket while it builds the final property map and
 * label list and passes them to the subclass's initializeProject. Later hooks write the new
 * project and label IDs and UUIDs back into the record, refresh the permissions cache for the new
 * project and set the result's project. The labelNameManager is the state that these hooks share.
 */
package core.traction.journal.record.processor;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.admin.LabelNameCreationException;
import com.bralatix.sdk.admin.ProjectCreationException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.Project_;
import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.NewLabelNameRecord;
import core.traction.journal.record.NewProjectRecord;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.UserContext;
import core.traction.sdk.util.AclsUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.cache.PermissionsCache;
import tsi.rs.RsProjectTypeValue;
import tsi.sdk.JournalRequest_;
import tsi.sdk.props.AclProperty;
import tsi.sdk.props.GroupsProperty;

/**
 * Subclasses supply the IDs, UUIDs, atoms and the actual creation step. Because this class is the
 * batch manager's Processor but implements only getUserContext and the existing-name collision
 * overload, subclasses must also provide requiresFullyQualifiedNonTopicLabelName and the in-batch
 * collision overload.
 */
public abstract class NewProjectRecordProcessor<J extends JournalInfo<J>> extends RecordProcessor<NewProjectRecord,J> implements NewLabelNameBatchManager.Processor
{
    /**
     * Three of the default TOPIC label names, shared by getDefaultLabelNamesForNewProject.
     */
    private static final String UNRECOGNIZED = "unrecognized";
    private static final String ERASURE = "erasure";
    private static final String RECLASSIFICATION = "reclassification";

    /**
     * Filled once in preProcess. getFinalLabelNames and saveNewLabelIds each read a fresh list
     * copy, but the elements in those copies are the batch's own objects.
     */
    private final NewLabelNameBatchManager labelNameManager;

    protected final JournalRequest_ jreq;

    /**
     * Returns a list of default tag names for new projects.
     *
     * @param type the type of tag for the default names to be used
     * @return a collection of names that should exist by default in new
     *         projects
     */
    public static final Collection<String> getDefaultLabelNamesForNewProject(LabelType type)
    {
        final ImmutableList<String> list;
        // For example, TOPIC yields unrecognized, erasure and reclassification, and RESPONSE
        // yields ten names. Every other type gets an empty list. All results are immutable, so
        // callers cannot add to them.
        switch (type)
        {
        case TOPIC:
            list = ImmutableList.of(UNRECOGNIZED, ERASURE, RECLASSIFICATION);
            break;
        case RESPONSE:
            list = ImmutableList.of("replies", "emails", "comments", "erases", "trackbacks", "pings", "parents", "shares", "tasks", "schedules");
            break;
        default:
            list = ImmutableList.of();
        }
        return list;
    }

    /**
     * Whether the project name is valid.  Valid characters are letters and
     * digits, but digits are not allowed as the first or last character.
     */
    public static final boolean isValidProjectName(String projname)
    {
        // Returns true for an empty string, since the loop never runs. validateProjectNameX
        // rejects blank names before calling this. Examples: "a1b" passes, "1ab" fails at index 0,
        // "ab1" fails at the last index, and a lone "5" fails.
        final int sz = projname.length();
        for (int i=0; i<sz; i++)
        {
            char c = projname.charAt(i);
            // Character.isLetter accepts letters of any script, not only ASCII.
            boolean ok = Character.isLetter(c) || (Character.isDigit(c) && (i > 0) && (i < sz - 1));
            if ( ! ok)
                return false;
        }
        return true;
    }

    public NewProjectRecordProcessor(NewProjectRecord record, J journalInfo, final JournalRequest_ jreq)
    {
        super(record, journalInfo);
        this.jreq = jreq;
        // The batch manager gets no target project, so it never looks up existing label names.
        // That is why the existing-name overload of fixLabelNameCollision below only throws. Only
        // duplicates within the same batch are detected: one without an ID is skipped, and one with an
        // ID goes to the batch overload.
        this.labelNameManager = new NewLabelNameBatchManager(this, null);
    }

    /**
     * Returning the subclass Result here is what allows the cast in newProjectResult to succeed.
     */
    @Override protected final RecordProcessor.Result getEmptyResult() { return new NewProjectRecordProcessor.Result(); }

    @Override protected final void preProcess() throws Exception
    {
        // A null label list adds nothing. For a label without an ID, a leading or trailing colon
        // or an illegal character makes the batch manager throw LabelNameCreationException, and
        // that exception propagates out of preProcess.
        if (record.labelNames != null)
            labelNameManager.addNewLabels(record.labelNames);
    }

    public final NewProjectRecordProcessor.Result process()
    {
        Debug.records.println("[NewEntryRecordProcessor] process");
        process_();
        return newProjectResult();
    }

    public final NewProjectRecordProcessor.Result getResult()
    {
        return newProjectResult();
    }

    protected final NewProjectRecordProcessor.Result newProjectResult()
    {
        // This cast succeeds only while result holds the object created by getEmptyResult.
        return (NewProjectRecordProcessor.Result)result;
    }

    //-----------------------------------------------------------------------

    /**
     * Gets the new project ID.
     *
     * @return the new project ID
     */
    public abstract int getNewProjectId();

    /**
     * project stays null until finishCustomResultProperties sets it, and getSuccessString
     * dereferences it.
     */
    public static final class Result extends RecordProcessor.Result
    {
        public Project_ project;
        /**
         * Wrapping failures as ProjectCreationException keeps the cast in creationException valid.
         */
        @Override protected Exception getTypedFatalException(Exception e) { return ProjectCreationException.fromException(e); }
        public ProjectCreationException creationException() { return (ProjectCreationException)getFatalException(); }
        @Override protected String getSuccessString() { return project.getName() + " (" + project.getId() + ")"; }
    }

    //-----------------------------------------------------------------------
    // >>>>>>>>>>>>>>>>>>>>>>>>
    // PROJECT CREATION -- BEGIN

    @Override protected final void processRecord() throws ProjectCreationException, IOException
    {
        // try-with-resources closes the reservation ticket after initializeProject, whether it
        // returns normally or throws.
        try (UniquePropertiesTracker.Ticket<Void,NewProjectRecord> ticket = createTicket())
        {
            initializeProject();
        }
    }

    private final UniquePropertiesTracker.Ticket<Void,NewProjectRecord> createTicket() throws ProjectCreationException
    {
        // Fails with ProjectCreationException when the record's unique properties cannot be
        // reserved, so no project initialization is attempted.
        return UniqueProjectPropertiesTracker.forNewProject().tryToReserveUniqueProperites(null, record);
    }

    @Override protected final void postProcess() {}

    private final void initializeProject() throws ProjectCreationException
    {
        // Properties and labels are both gathered before the subclass is called, so it receives
        // complete final values.
        final HashMap<String,String> finalProperties = getFinalProjectProperties();
        final List<NewLabelNameBatchManager.NewLabelName> finalLabelNames = getFinalLabelNames();
        initializeProject(finalProperties, finalLabelNames);
    }

    protected abstract void initializeProject(HashMap<String,String> finalProperties, List<NewLabelNameBatchManager.NewLabelName> finalLabelNames) throws ProjectCreationException;

    //-----------------------------------------------------------------------

    private final HashMap<String,String> getFinalProjectProperties()
    {
        final GetPutProperty settings = SimpleProperties.asGetPutProperty(record.getSettingsForWrite());
        final HashMap<String,String> finalMap = new HashMap<>();
        final MapPropertyStore finalProps = new MapPropertyStore("Final properties for new project", finalMap);
        // The newspage sections are stored under the "newspagesections" namespace with the key
        // "data".
        if (record.newspageSections != null)
            SimpleProperties.saveMap(((PropStore)finalProps).getNamespace("newspagesections"), "data", record.newspageSections, true);
        // Every setting is copied except displayname. That key is written only from
        // record.displayName, so a display name present only in the settings is dropped when
        // record.displayName is null.
        for (String key : settings.getPropertyNames())
        {
            // The display name is taken from the record below.
            if ("displayname".equals(key))
                continue;
            SimpleProperties.saveString(finalProps, key, SimpleProperties.loadString(settings, key, null));
        }
        if (record.displayName != null)
            SimpleProperties.saveString(finalProps, "displayname", record.displayName);
        // The caller receives finalMap, the map that finalProps was built over.
        return finalMap;
    }

    private final List<NewLabelNameBatchManager.NewLabelName> getFinalLabelNames()
    {
        return labelNameManager.getNewLabelNames();
    }

    // PROJECT CREATION -- END
    // <<<<<<<<<<<<<<<<<<<<<<<<
    // >>>>>>>>>>>>>>>>>>>>>>>>
    // CUSTOM PROPERTIES -- BEGIN

    @Override protected final void validateCustomRecordProperties() throws Exception
    {
        // The ID is validated before the name, so when both are bad, the ID error is the one
        // reported.
        validateProjectIdX();
        validateProjectNameX();
    }

    @Override protected final void saveCustomRecordProperties()
    {
        // Writes the generated identifiers into the record itself, not into the result.
        record.newProject.id = getNewProjectId();
        record.newProject.uuid = getNewProjectUuid();
        saveNewLabelIds();
    }

    private final void saveNewLabelIds()
    {
        // Each getLabelNameField call returns the LabelNameField held by the record's
        // NewLabelNameRecord, so these assignments update the record's label entries. A null UUID
        // from getNewLabelUuid is stored as null, not as the string "null".
        for (NewLabelNameBatchManager.NewLabelName nln : labelNameManager.getNewLabelNames())
        {
            LabelNameField lnf = nln.getLabelNameField();
            lnf.uuid = Objects.toString(getNewLabelUuid(nln), null);
            lnf.id = getNewLabelId(nln);
        }
    }

    protected abstract UUID getNewLabelUuid(NewLabelNameBatchManager.NewLabelName nln);

    protected abstract long getNewLabelId(NewLabelNameBatchManager.NewLabelName nln);

    // CUSTOM PROPERTIES -- END
    // <<<<<<<<<<<<<<<<<<<<<<<<
    // >>>>>>>>>>>>>>>>>>>>>>>>
    // RECORD RESULT -- BEGIN

    @Override protected final void finishCustomResultProperties()
    {
        // The maximum is set to one past the new ID. For example, project 7 sets the maximum to 8.
        final int newProjId = getNewProjectId();
        final PermissionsCache permsCache = ServerAdmin.getJournalInfo().getPermissionsCache();
        permsCache.setProjectMax(newProjId+1);
        // The result's project is fetched only after the maximum is raised, and the cache entry
        // for that project is expired afterwards.
        newProjectResult().project = atoms().getProject(newProjId);
        // expireProject takes a short, so the int ID is narrowed before the call.
        permsCache.expireProject((short)newProjId);
    }

    // RECORD RESULT -- END
    // <<<<<<<<<<<<<<<<<<<<<<<<

    // RECORD PROCESSING HELPER METHODS -- BEGIN

    protected abstract void validateProjectIdX() throws ProjectCreationException;

    private final void validateProjectNameX() throws ProjectCreationException
    {
        // StringUtils.isBlank is also true for null and whitespace-only names, so
        // isValidProjectName is never called with those.
        if (StringUtils.isBlank(record.newProject.name))
            throw new ProjectCreationException(i18n.core("error_message_new_project_no_name"), 3);
        if (!isValidProjectName(record.newProject.name))
            throw new ProjectCreationException(i18n.core("ssetup_projects_invalid_project_name_message", new String[]{record.newProject.name}), 3);
    }

    protected abstract String getNewProjectUuid();

    // RECORD PROCESSING HELPER METHODS -- END

    /**
     * Fix a new project's groups and ACLs, as stored in its properties, for
     * the given project ID.  Does nothing if there are no groups and ACLs to
     * fix.
     *
     * @param projectId integer representing the Project's internal id.
     * @param finalProperties map of properties finally written to the project.
     */
    public static final void fixAclsFromTemplate(int projectId, Map<String,String> finalProperties)
    {
        // Any groups, ACLs and project_members value are saved through this wrapper around
        // finalProperties.
        final GetPutProperty projectProperties = SimpleProperties.asGetPutProperty(finalProperties);
        final AclsUtil.GroupAndACLsData groupsAndAcls = AclsUtil.degenerifyProjectGroupsAndACLs(projectId, projectProperties);
        // A null result means there are no groups or ACLs to fix, so the properties are left
        // untouched.
        if (groupsAndAcls == null)
            return;
        GroupsProperty.fixGroupsForNewProject(groupsAndAcls.groupsData, projectProperties);
        AclProperty.fixAclsForNewProject(groupsAndAcls.aclsData, projectProperties);
        // project_members is written only when the template data named a members group.
        if (groupsAndAcls.projectMembersGroupId != null)
            SimpleProperties.saveString(projectProperties, "project_members", groupsAndAcls.projectMembersGroupId);
    }

    //-----------------------------------------------------------------------

    @Override public final NewLabelNameBatchManager.NewLabelName fixLabelNameCollision
        (NewLabelNameRecord newLn,
         NewLabelNameBatchManager.NewLabelName collidingName,
         RsProjectTypeValue existingName)
        throws LabelNameCreationException
    {
        // Not supported when creating a new project.
        throw new UnsupportedOperationException();
    }

    //-----------------------------------------------------------------------

    protected abstract AtomFactory<?,?,?,?,?,?> atoms();

    /**
     * Label-name lookups run as the user who submitted the record, not as the current request's
     * user.
     */
    @Override public final UserContext getUserContext() { return OtherUserContext.forUser(record.user.getUser()); }

}
