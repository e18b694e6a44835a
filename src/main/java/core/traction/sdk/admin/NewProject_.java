/*
 * Creates a new project (space) by filling a journal record and then, if the template or
 * properties ask for one, an initial entry inside it. setupRecord fills the record with the name,
 * active flag, user, display name, the template's labels, the merged settings, the groups and
 * ACLs, and the newspage sections. It also pulls the initial-entry settings out into the
 * initialEntry field. postProcess later reads that field to build and submit the entry, so
 * initialEntry is the state the two phases share. The public static helpers need no instance;
 * applySettings runs setAclsAndGroups as its last step.
 */
package core.traction.sdk.admin;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.admin.NewProject;
import com.bralatix.sdk.admin.ProjectCreationException;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.journal.record.NewLabelNameRecord;
import core.traction.journal.record.NewProjectRecord;
import core.traction.journal.record.ProjectField;
import core.traction.journal.record.RecordUtil;
import core.traction.journal.record.UserField;
import core.traction.journal.record.processor.EntryRecordProcessor;
import core.traction.journal.record.processor.NewProjectRecordProcessor;
import core.traction.sdk.edit.NewRecord_;
import core.traction.sdk.event.EntryEventDispatcher;
import core.traction.sdk.event.ProjectEventDispatcher;
import core.traction.sdk.util.AclsUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.rs.RsColonLabel;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.props.GroupProperty;
import tsi.sdk.props.GroupsProperty;

/**
 * The implementation of NewProject.
 */
public final class NewProject_
    extends AbstractSingleRecordAdminOperation<Project, NewProjectRecord, NewProjectRecordProcessor.Result, ProjectCreationException>
    implements NewProject {

    /**
     * Updates the given settings from the specified template (if any) and then from the specified additional
     * properties, which override the template's settings.  The "displayname" property is not copied.  The groups and
     * ACLs are then set up according to permsFromTemplate.
     * @param projectTemplate The project template to base the settings on, or null.
     * @param otherProperties The properties to use instead of any defined by the project template.
     * @param permsFromTemplate Whether the groups and ACLs are taken from the project template.
     * @param settingProps The settings to update.
     */
    public static final void applySettings(ProjectTemplate projectTemplate, GetProperty otherProperties,
            boolean permsFromTemplate, GetPutProperty settingProps) {
        // The template defaults are copied first so that the putProperties call below can override
        // any of them with the caller's properties.
        if (projectTemplate != null) {
            settingProps.copyFrom(projectTemplate.getDefaultSettings());
        }
        
        // "displayname" is left out because setupRecord stores it on the record itself, trimmed,
        // rather than as a setting.
        settingProps.putProperties(otherProperties, ImmutableSet.of("displayname"));
        // This runs after the merge, so group and ACL data from either source is visible here;
        // with permsFromTemplate false it is discarded again.
        setAclsAndGroups(projectTemplate, permsFromTemplate, settingProps);
    }

    public static final void setAclsAndGroups(ProjectTemplate projectTemplate, boolean permsFromTemplate,
            GetPutProperty settingProps) {
        // When permsFromTemplate is true, projectTemplate must be non-null, because its
        // configuration is read without a null check.
        if (permsFromTemplate) {
            // Copy the template's groups and ACLs into the settings.
            settingProps.getNamespace("groups").putAllProperties(
                    projectTemplate.getConfiguration().getNamespace("groups"));
            settingProps.getNamespace("acl").putAllProperties(
                    projectTemplate.getConfiguration().getNamespace("acl"));
        } else {
            // Clear the groups and ACLs so that the server defaults are used below.
            settingProps.getNamespace("groups").removeProperty("data");
            // Any groups or ACL "data" that came from the template defaults or from the caller's
            // properties is dropped too. Only the server defaults below then apply.
            settingProps.getNamespace("acl").removeProperty("data");
            // project_members is cleared along with the groups, since a member group id from other
            // group data would not match the defaults. It is recomputed at the end of this method.
            settingProps.removeProperty("project_members");
        }

        // Fall back to the server's default groups and ACLs where none are set.
        JournalDataInterpreter journalData = ServerAdmin.getJournalInfo().getJournalDataInterpreter();

        GetPutProperty groupsSettingProps = settingProps.getNamespace("groups");
        // isBlank treats a missing value, an empty string and whitespace alike, so any of them
        // triggers the server default.
        if (StringUtils.isBlank(groupsSettingProps.getProperty("data"))) {
            // Use the server's default groups for new spaces.
            Debug.setup.println("Using server default groups for new space.");
            // saveInstance writes the server's default new-project groups into the "groups"
            // namespace, filling the blank "data".
            journalData.getNewProjectGroupsProperty().saveInstance(groupsSettingProps);
        }

        GetPutProperty aclsSettingProps = settingProps.getNamespace("acl");
        if (StringUtils.isBlank(aclsSettingProps.getProperty("data"))) {
            // Use the server's default ACLs for new spaces.
            Debug.setup.println("Using server default ACLs for new space.");
            journalData.getNewProjectAclProperty().saveInstance(aclsSettingProps);
        }

        // Replace the group and ACL data with their generic forms.
        AclsUtil.GroupAndACLsData aclsAndGroups = AclsUtil.generifyProjectGroupsAndACLs(
                groupsSettingProps.getProperty("data"),
                aclsSettingProps.getProperty("data"),
                settingProps.getProperty("project_members"));
        // Each field is written back only when the generic form is non-null. Otherwise the data
        // found above stays as it was.
        if (aclsAndGroups.groupsData != null) {
            groupsSettingProps.putProperty("data", aclsAndGroups.groupsData);
        }
        if (aclsAndGroups.aclsData != null) {
            aclsSettingProps.putProperty("data", aclsAndGroups.aclsData);
        }
        if (aclsAndGroups.projectMembersGroupId != null) {
            settingProps.putProperty("project_members",
                    aclsAndGroups.projectMembersGroupId);
        }

        // Ensure that there is an invited group.
        GroupsProperty groupsProp = new GroupsProperty();
        // The groups are parsed from a read-only view; changes are written back only through
        // saveGroups below.
        groupsProp.loadInstance(groupsSettingProps.toReadOnly());
        String invitedGroupId = null;
        // A mutable list is needed so that an invited group can be appended when none exists.
        List<GroupProperty> groups = CollectionsUtil.arrayList(groupsProp.getGroups());
        for (GroupProperty group : groups) {
            String groupName = group.getRawName();
            // The match ignores case, so "__Invited" also counts, and the first matching group
            // wins.
            if ("__invited".equalsIgnoreCase(groupName)) {
                invitedGroupId = group.getId();
                break;
            }
        }
        // A newly added invited group keeps its id in invitedGroupId, so the project_members
        // fallback below can use it. With no groups it takes {0}, the placeholder that the
        // new-project ACL names for the invited group.
        if (invitedGroupId == null) {
            groups.add(GroupProperty.createInstanceForNewProjectAclsInvitedGroup(
                    AclsUtil.getNextGenericGroupId(groups)));
            // The group just appended is the last element, so its id is read from there.
            invitedGroupId = groups.get(groups.size() - 1).getId();
            // saveGroups writes the whole list, existing groups plus the new invited group, back
            // into the "groups" namespace.
            groupsProp.saveGroups(groupsSettingProps, groups);
        }

        String membersGroupId = settingProps.getProperty("project_members");
        // A blank project_members, for example after the else branch above removed it, falls back
        // to the invited group's id.
        if (StringUtils.isBlank(membersGroupId)) {
            settingProps.putProperty("project_members", invitedGroupId);
        }
    }

    /**
     * Sets the initial entry properties from the/a project template into the given record.
     * @param record A project record which has been initialized with the project settings from the/a project template.
     * @param initialEntry The initial entry information to set the values of, if present in the given record.
     */
    public static final void setInitialEntryProperties(NewProjectRecord record,
            ProjectTemplate.InitialEntry initialEntry) {
        // The record's writable settings are wrapped so that the overload below can read the
        // init_proj_entry keys from them and remove those keys.
        setInitialEntryProperties(SimpleProperties.asGetPutProperty(record.getSettingsForWrite()), initialEntry);
    }

    /**
     * Sets the initial entry properties from the/a project template into the given project settings.
     * @param projectSettings New project settings that are initilaized with the project settings from the/a project
     * template.  Note that the initial entry settings are consumed (removed) from the given project settings.
     * @param initialEntry The initial entry information to set the values of, if present in the given settings.
     */
    public static final void setInitialEntryProperties(GetPutProperty projectSettings,
            ProjectTemplate.InitialEntry initialEntry) {
        String authorUserIdSpec = projectSettings.getProperty("init_proj_entry_author");
        // A blank author leaves authorUserId as it was. A non-numeric one such as "abc" becomes
        // Integer.MIN_VALUE through the stringToInt default, while "42" becomes 42.
        if (StringUtils.isNotBlank(authorUserIdSpec)) {
            initialEntry.authorUserId = NativeTypeConversion
                    .stringToInt(authorUserIdSpec, Integer.MIN_VALUE);
        }
        String content = projectSettings.getProperty("init_proj_entry");
        // Blank content leaves any content already on initialEntry unchanged.
        if (StringUtils.isNotBlank(content)) {
            initialEntry.content = content;
        }
        // The entry class is looked up by the init_proj_entry_class setting. When a class is
        // found, it decides the type, and init_proj_entry_custom_type is not read.
        EntryClass entryClass = ConfigurationManager.getEntryClasses().getEntryClass(
                projectSettings.getProperty("init_proj_entry_class"));
        if (entryClass != null) {
            // The class's custom entry type name is used only when the class prefers it. Otherwise
            // customEntryType keeps its earlier value.
            if (entryClass.preferCustomEntryType()) {
                initialEntry.customEntryType = entryClass.getCustomEntryTypeName();
            }
            String classValue = entryClass.getClassEntryPropertyValue();
            if (classValue != null) {
                // The class value goes in as the "_class" entry property. A "_class" key in the
                // init_proj_entry_prop namespace below is put later, so it replaces this value.
                initialEntry.entryProperties.put("_class", classValue);
            }
        } else {
            String customEntryType = projectSettings.getProperty("init_proj_entry_custom_type");
            if (StringUtils.isNotBlank(customEntryType)) {
                initialEntry.customEntryType = customEntryType;
            }
        }

        GetPutProperty otherEntryProperties
                = projectSettings.getNamespace("init_proj_entry_prop");
        // Each extra entry property is copied into initialEntry and then removed from the
        // settings, so it is not kept as a project setting.
        for (String otherEntryPropertyName : otherEntryProperties.getPropertyNames()) {
            initialEntry.entryProperties.put(otherEntryPropertyName,
                    otherEntryProperties.getProperty(otherEntryPropertyName));
            otherEntryProperties.removeProperty(otherEntryPropertyName);
        }

        // The consumed keys are removed so that they do not remain among the new project's stored
        // settings.
        projectSettings.removeProperty("init_proj_entry_author");
        projectSettings.removeProperty("init_proj_entry");
        projectSettings.removeProperty("init_proj_entry_class");
        projectSettings.removeProperty("init_proj_entry_custom_type");
        projectSettings.removeProperty("init_proj_entry_custom_type");
    }

    /**
     * Name given to the new project's ProjectField in setupRecord.
     */
    private final String projectName;
    /**
     * May be null; then no labels or sections are added and only the properties and server
     * defaults are used.
     */
    private final ProjectTemplate projectTemplate;
    /**
     * When non-null, this becomes the thread's locale for the whole of setupRecord.
     */
    private final TractionLocale templateLocale;
    /**
     * Sections are copied only when this is true and a template is present.
     */
    private final boolean sectionsFromTemplate;
    /**
     * Passed to applySettings to choose between template and server-default groups and ACLs.
     */
    private final boolean permsFromTemplate;
    /**
     * Stored on the record and also passed to the server conditions check in check().
     */
    private final boolean active;
    private final GetProperty properties;

    /**
     * Filled by setupRecord from the settings and read by postProcess and createInitialEntry; it
     * starts empty for each operation.
     */
    private final ProjectTemplate.InitialEntry initialEntry = new ProjectTemplate.InitialEntry();

    /*
     * Creates the operation for an administrator.
     */    
    public static final NewProject_ createForAdministrator(Context_ context,
            String projectName,
            ProjectTemplate projectTemplate,
            TractionLocale templateLocale,
            boolean sectionsFromTemplate,
            boolean permsFromTemplate,
            boolean active,
            GetProperty properties) {
        // The constructor is private, so this factory is the way to build the operation.
        return new NewProject_(context, projectName,
                projectTemplate, templateLocale,
                sectionsFromTemplate, permsFromTemplate,
                active,
                properties);
    }

    private final static GetPutProperty getAclsProps(GetPutProperty projectProperties) {
        return projectProperties.getNamespace("acl");
    }

    private final static GetPutProperty getGroupsProps(GetPutProperty projectProperties) {
        return projectProperties.getNamespace("groups");
    }

    private final static void restoreLocale(TractionLocale oldLocale) {
        // A null oldLocale means setupRecord never switched the locale, so there is nothing to
        // restore.
        if (oldLocale != null) {
            ThreadLocalData.setLocale(oldLocale);
        }
    }

    private NewProject_(Context_ context, String projectName,
            ProjectTemplate projectTemplate,
            TractionLocale templateLocale,
            boolean sectionsFromTemplate, boolean permsFromTemplate, boolean active,
            GetProperty properties) {
        super(context);
        this.projectName = projectName;
        this.projectTemplate = projectTemplate;
        this.templateLocale = templateLocale;
        this.sectionsFromTemplate = sectionsFromTemplate;
        this.permsFromTemplate = permsFromTemplate;
        this.active = active;
        this.properties = properties;
        // Only a warning is logged; creation goes on without template labels, settings or
        // sections.
        if (projectTemplate == null) {
            Debug.logWarning("No template specified for the new space '" + projectName + "'.");
        }
    }

    @Override
    public final Project submit()
            throws AuthenticationException, ProjectCreationException {
        // submit_ fills the result. setSubmitResult records the project and whether no fatal
        // exception occurred before any creation exception is thrown, so that state is kept even
        // when this method throws.
        submit_();
        setSubmitResult(result.project, !result.hadFatalException());
        if (result.creationException() != null) {
            throw result.creationException();
        }
        return result.project;
    }

    @Override
    protected final ProjectCreationException newException(String msg, int flags) {
        return new ProjectCreationException(msg, flags);
    }

    @Override
    protected final void cleanup() {
    }

    @Override
    protected final void fireEvents() {
        // The CREATE event carries the project from the result.
        ProjectEventDispatcher.CREATE.dispatch(ctx, result.project);
    }

    @Override
    protected final void preProcess() {
    }

    @Override
    protected final void check(boolean requireSecurity)
            throws AuthenticationException, ProjectCreationException, LicenseException, MessageException {
        // The per-user security check runs only when security is required and a context exists.
        // The server conditions check below runs either way, with the active flag.
        if (requireSecurity && ctx != null) {
            ctx.getSecurityManager().checkCreateNewProjectX();
        }
        ServerAdmin.conditions.checkCreateNewProjectX(active);
    }

    @Override
    protected final void postProcess() {
        // With no valid initial entry, nothing more happens after the project is created.
        if (!initialEntry.isValid()) {
            return;
        }

        try {
            // The entry uses the project record's date, so the project and its first entry carry
            // the same time.
            EntryRecordProcessor.Result initialEntryResult = createInitialEntry(result.getNewRecordDate());

            // The event is fired before a submit exception is rethrown; fireInitialEntryEvent
            // skips only fatal failures.
            fireInitialEntryEvent(initialEntryResult);
            
            if (initialEntryResult.submitException() != null) {
                throw initialEntryResult.submitException();
            }
        } catch (Exception e) {
            // Every failure here, the rethrown submit exception included, is logged and added to
            // the result instead of escaping postProcess, so the created project stands.
            Debug.logError(e, "There was an unexpected exception attempting to create the initial entry for the new "
                    + "space " + result.project.getName() + ".");
            result.addException(e);
        }
    }

    /**
     * Fires the post event for the initial entry, unless it failed fatally.
     * @param initialEntryResult The result of creating the initial entry.
     */
    private final void fireInitialEntryEvent(EntryRecordProcessor.Result initialEntryResult) {
        // A fatal failure means there is no entry to announce, so no POST event is sent.
        if (initialEntryResult.hadFatalException()) return;
        NewRecord_.fireEntryEvent(ctx, ctx.user(), EntryEventDispatcher.POST, initialEntryResult);
    }

    @Override
    protected final Stats.Counter getStatsCounter() {
        return Stats.projectCreate;
    }

    @Override
    protected final Meter getMeter() {
        return Meter.sdkAdminRecordCreateProject;
    }

    @Override
    protected final NewProjectRecord getInitAdminRecord() {
        return new NewProjectRecord();
    }

    @Override
    protected final void setupRecord(NewProjectRecord record)
            throws ProjectCreationException {
        // The new ProjectField holds only the name here; the record processor handles the rest.
        record.newProject = new ProjectField();
        record.newProject.name = projectName;
        record.active = active;
        record.user = UserField.fromUser(ctx.getUser());
        TractionLocale oldLocale = null;
        if (templateLocale != null) {
            // The current locale is saved so that the finally block can restore it, even if a step
            // below throws.
            oldLocale = ThreadLocalData.getLocale();
            ThreadLocalData.setLocale(templateLocale);
        }
        try {
            // trimToNull turns a missing, empty or whitespace-only displayname into null.
            record.displayName = StringUtils.trimToNull(properties.getProperty("displayname"));
            setLabels(record);

            // Settings must be merged before setInitialEntryProperties, because the
            // init_proj_entry keys arrive through the template defaults or the properties.
            GetPutProperty settingProps = SimpleProperties.asGetPutProperty(record.getSettingsForWrite());
            applySettings(projectTemplate, properties, permsFromTemplate, settingProps);
            setNewspageSections(record);
            setInitialEntryProperties(settingProps, initialEntry);
        } finally {
            restoreLocale(oldLocale);
        }
    }

    private final void setLabels(NewProjectRecord record) {
        if (projectTemplate == null) {
            return;
        }
        record.labelNames = new ArrayList<NewLabelNameRecord>();
        // For each label type, the template's active labels are added first and then its inactive
        // ones, each with the matching status.
        for (LabelType labelType : LabelType.values()) {
            for (String ln : projectTemplate.getLabels(labelType.getName(), true)) {
                addLabelName(record, labelType, ln, true);
            }
            for (String ln : projectTemplate.getLabels(labelType.getName(), false)) {
                addLabelName(record, labelType, ln, false);
            }
        }
    }

    private final void addLabelName(NewProjectRecord record, LabelType labelType, String ln,
            boolean labelActiveStatus) {
        // Strip unescaped double quotes before validating the label name.
        ln = RsColonLabel.removeCharsIgnoringEscaped(ln, '"');
        // An invalid name is logged and skipped, and the remaining labels are still added.
        if (LabelNameUtil.checkLegalNameQ(ln)) {
            LabelNameField lnf = new LabelNameField(record.newProject.copy(), -1L, null, labelType.getName(), ln);
            record.labelNames.add(new NewLabelNameRecord(lnf, labelActiveStatus, null));
        } else {
            Debug.logWarning(Debug.setup, "Invalid label name '" + ln + "' from the '" + projectTemplate.getName() +
                "' project template.");
        }
    }

    @Override
    protected final NewProjectRecordProcessor.Result processRecord(NewProjectRecord record) {
        // Without a context, the record is processed with a null journal request.
        return Engine.processors.processNewProjectRecord(record, ctx == null ? null : ctx.jreq());
    }

    @Override
    protected final ProjectCreationException fatalException(Exception e) {
        // Any exception is wrapped or converted into a ProjectCreationException by the library's
        // factory.
        return ProjectCreationException.fromException(e);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Initial Entry
    ///////////////////////////////////////////////////////////////////////////

    private final EntryRecordProcessor.Result createInitialEntry(Date recordDate) {
        NewContentEntryRecord initialEntryRecord = new NewContentEntryRecord();
        // Basic fields are set from the current user and the project just created, with the
        // project's record date.
        RecordUtil.setBasicEntryRecordFields(initialEntryRecord, ctx.getUser(), result.project, null, recordDate,
                false, false);
        initialEntryRecord.displayDate = recordDate;
        RecordUtil.setDefaultExtendedBasicArticleRecordFields(initialEntryRecord);
        RecordUtil.setContent(ctx, initialEntryRecord, "", initialEntry.content);
        // A null or "_default" custom type leaves the record's customEntryType as it was.
        if (initialEntry.customEntryType != null && !"_default".equals(initialEntry.customEntryType)) {
            initialEntryRecord.customEntryType = initialEntry.customEntryType;
        }
        // A new HashMap is given to the record so that it does not share its map with
        // initialEntry.
        initialEntryRecord.props = new HashMap<>(initialEntry.entryProperties);

        // The entry is processed with a copy of the context's default journal request, cast to
        // JournalRequest_.
        return Engine.processors.processArticleRecord(initialEntryRecord,
                (JournalRequest_) ctx.getDefaultJournalRequest().copy());
    }

    ///////////////////////////////////////////////////////////////////////////
    // Section
    ///////////////////////////////////////////////////////////////////////////

    private final void setNewspageSections(NewProjectRecord record) {
        // Sections come from the template only when both a template and sectionsFromTemplate are
        // present; otherwise newspageSections is not set.
        if (projectTemplate != null && sectionsFromTemplate) {
            record.newspageSections = CollectionsUtil.hashMap(projectTemplate.getNewspageSectionProperties());
        }
    }
}
