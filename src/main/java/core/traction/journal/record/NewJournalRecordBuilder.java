/*
 * Builds a JournalCreationRecord that holds a new journal's starting state. That state covers the
 * creating user, an optional first named user, a first project named People with its settings,
 * labels and one initial entry, and the journal-wide settings, including server groups and ACLs.
 * createJournalRecord makes a fresh builder per call and runs returnJournalRecord. Most parts are
 * built lazily by a fillIn method that caches into a field and is reached through a matching
 * getter, so shared pieces such as the server administrators group and the invited group are built
 * once and reused across ACL and group lists. Some fill-ins read fields directly, so
 * returnJournalRecord must assign journalRecord first and build the project record before the
 * initial entry.
 */
package core.traction.journal.record;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.ThreadLocalData;

import core.traction.sdk.admin.NewProject_;
import core.traction.sdk.util.PasswordUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.config.JournalConfig;
import tsi.sdk.admin.principal.Everyone;
import tsi.sdk.admin.principal.NewProjectPlaceholderGroup;
import tsi.sdk.admin.principal.TractionUser;
import tsi.sdk.admin.principal.Visitor;
import tsi.sdk.props.AclEntryProperty;
import tsi.sdk.props.AclProperty;
import tsi.sdk.props.DefaultProperties;
import tsi.sdk.props.GroupProperty;
import tsi.sdk.props.GroupsProperty;
import tsi.sdk.settings.containers.JournalCreate;

// This entire file deals with the details of assembling a new journal's initial data
public final class NewJournalRecordBuilder {
    /**
     * Name given to the first project's ProjectField; the project's settings and labels come from
     * a separate template (INITIAL_PROJECT_TEMPLATE_NAME).
     */
    private static final String INITIAL_PROJECT_NAME = "People";

    /**
     * Used both as the first project's id and as the value of the profile, status and liveblog
     * project-id user defaults, so those defaults point at the first project.
     */
    private static final int INITIAL_PROJECT_ID = 0;

    /**
     * Id of the first named user; its principal encoding is also derived from this id.
     */
    private static final int INITIAL_USER_ID = 1;

    private static final String INITIAL_PROJECT_TEMPLATE_NAME = "people";

    /**
     * The ACL permission strings below are assembled from char arrays each time they are called;
     * their letters are passed unchanged to AclEntryProperty.createForMigration.
     */
    private static final String getServerAclsEveryoneAllow() {
        return new String(new char[] { 'l', 'U', 'u', 'v', 'f', 'E', 'P' });
    }

    private static final String getServerAclsServerAdminsAllow() {
        return new String(new char[] { 'l', 'S', 'U', 'p', 's', 'u', 'v', 'f', 'E', 'P' });
    }

    private static final String getServerAclsVisitorDeny() {
        return new String(new char[] { 'l', 'S', 'U', 'p', 's', 'u', 'v', 'f', 'E', 'k', 'K', 'P' });
    }

    private static final String getInitialProjectAclsEveryoneAllow() {
        return new String(new char[] { 'r', 'w', 'C', 'e', 'd', 'R', 'L', 'B', 'O', '0' });
    }

    private static final String getInitialProjectAclsServerAdminsAllow() {
        return new String(new char[] { 'D', 'F', 'C', 'w', 'e', 'd', 'W', 'c', 'M', 'R', 'L', 'b', 'X', 'A' });
    }

    private static final String getInitialProjectAclsInvitedAllow() {
        return new String(new char[] { 'D', 'F', 'C', 'w', 'e', 'd', 'W', 'c', 'M', 'R', 'L', 'b', '0' });
    }

    private static final String getInitialProjectAclsVisitorDeny() {
        return new String(new char[] { 'D', 'C', 'w', 'e', 'd', 'W', 'c', 'M', 'R', 'L', 'b', 'X', 'A' });
    }

    /**
     * Reads the journal setting type's default frontpage sections data from the server
     * configuration; fillInJournalSettings stores it under frontpagesections/data.
     */
    private static final String getFrontpageSectionsData() {
        return ServerConfiguration.getInstance()
                .getSettingFactory()
                .getJournalSettingType()
                .getSetting("frontpagesections")
                .getConfiguration()
                .getProperty("default_data");
    }

    /**
     * Writes a string into the user-defaults namespace of the given store rather than at its top
     * level.
     */
    private final void saveUserDefaultBasicJournalPropInt(PutProperty rawJournalPutProp, String propName, String propValue) {
        SimpleProperties.saveString(rawJournalPutProp.getNamespace(DefaultProperties.NAMESPACE_USER_DEFAULTS), propName, propValue);
    }

    /**
     * When one part is null the other is returned as given, without trimming; otherwise both are
     * trimmed and joined with a single space, e.g. (" Ann ", "Lee") gives "Ann Lee", and ("  ",
     * "Lee") gives "Lee".
     */
    private static final String getFullName(String firstName, String lastName) {
        if (firstName == null) {
            return lastName;
        }
        if (lastName == null) {
            return firstName;
        }

        firstName = firstName.trim();
        lastName = lastName.trim();

        if (firstName.isEmpty()) {
            if (lastName.isEmpty()) {
                return "";
            }
            return lastName;
        }

        if (lastName.isEmpty()) {
            return firstName;
        }

        return firstName + " " + lastName;
    }

    /**
     * The two exclusions are checked before the prefix tests so they win even if a prefix would
     * match. Only "authprovider" is matched exactly, so "authprovider_x" returns false, while
     * anything starting with "userdirectory" returns true. A null property returns false.
     */
    public static final boolean shouldPreserveInNewJournal(String property) {
        if (property != null) {
            // p_newspagesections_data and p_sidebarid_fqid are not preserved
            if (property.equals("defaults_p_newspagesections_data") || property.equals("defaults_p_sidebarid_fqid")) {
                return false;
            }
            // keep user and project defaults, user directory and auth
            // provider settings
            if (property.startsWith(DefaultProperties.NAMESPACE_USER_DEFAULTS) || // user
                                                                                  // defaults
                    property.startsWith(DefaultProperties.NAMESPACE_PROJECT_DEFAULTS) || // project
                                                                                         // defaults
                    property.startsWith("userdirectory") || // user directory
                    property.equals("authprovider")) // auth provider setting
                return true;
        }
        return false;
    }

    public static final JournalCreationRecord createJournalRecord(JournalConfig<?> journalConfig, GetProperty journalCreationSettingValues, String displayName) {
        // Each call builds a new builder, so no cached parts are shared between journals.
        return new NewJournalRecordBuilder(journalConfig, journalCreationSettingValues, displayName).returnJournalRecord();
    }

    private final JournalConfig<?> journalConfig;

    /**
     * firstUserCreationSettingValues is the "first_user" namespace of
     * journalCreationSettingValues.
     */
    private final GetProperty journalCreationSettingValues, firstUserCreationSettingValues;

    private final ProjectTemplate firstProjectTemplate;

    private final String displayName;

    /**
     * Each of the following fields starts null and is filled on first use by its fillIn method;
     * null means not built yet.
     */
    private ArrayList<AclEntryProperty> serverAcls;

    private GroupProperty serverAdminsGroup;

    private ArrayList<AclEntryProperty> initialProjectAcls, newProjectAcls;

    private GroupProperty invitedGroup;

    private ArrayList<GroupProperty> projectGroups;

    private HashMap<String, String> journalSettings, firstUserSettings, firstProjectSettings;

    /**
     * Assigned at the start of returnJournalRecord; fillInFirstUserRecord reads its date, so it
     * must be set before any first-user building.
     */
    private JournalCreationRecord journalRecord;

    private UserField creatingUserField;

    private ProjectField firstProjectField;

    private NewUserRecord firstUserRecord;

    private NewProjectRecord firstProjectRecord;

    private NewContentEntryRecord firstProjectInitialEntryRecord;

    private ArrayList<NewLabelNameRecord> firstProjectLabelNames;

    private NewJournalRecordBuilder(JournalConfig<?> journalConfig, GetProperty journalCreationSettingValues, String displayName) {
        this.journalConfig = journalConfig;
        this.journalCreationSettingValues = journalCreationSettingValues;
        this.firstUserCreationSettingValues = journalCreationSettingValues.getNamespace("first_user");
        this.displayName = displayName;
        // The project template is looked up once here and used for the first project's settings,
        // newspage sections and labels.
        this.firstProjectTemplate = ConfigurationManager.getProjectTemplates().getTemplate(INITIAL_PROJECT_TEMPLATE_NAME);
    }

    /**
     * A first user is only created when the first_user namespace has a non-null name property.
     */
    private final boolean hasFirstUser() {
        if (firstUserCreationSettingValues.getProperty("name") == null) {
            return false;
        }
        return true;
    }

    /**
     * Each getter runs its fill-in first, so callers always get the built value; for the first
     * user record this may still be null when hasFirstUser is false.
     */
    private final UserField getCreatingUserField() {
        fillInCreatingUserField();
        return creatingUserField;
    }

    private final ProjectField getFirstProjectField() {
        fillInFirstProjectField();
        return firstProjectField;
    }

    private final NewUserRecord getFirstUserRecord() {
        fillInFirstUserRecord();
        return firstUserRecord;
    }

    private final NewProjectRecord getFirstProjectRecord() {
        fillInFirstProjectRecord();
        return firstProjectRecord;
    }

    private final HashMap<String, String> getFirstUserSettings() {
        fillInFirstUserSettings();
        return firstUserSettings;
    }

    private final NewContentEntryRecord getFirstProjectInitialEntryRecord() {
        fillInFirstProjectInitialEntryRecord();
        return firstProjectInitialEntryRecord;
    }

    private final HashMap<String, String> getFirstProjectSettings() {
        fillInFirstProjectSettings();
        return firstProjectSettings;
    }

    private final ArrayList<NewLabelNameRecord> getFirstProjectLabelNames() {
        fillInFirstProjectLabelNames();
        return firstProjectLabelNames;
    }

    private final HashMap<String, String> getJournalSettings() {
        fillInJournalSettings();
        return journalSettings;
    }

    private final GroupProperty getServerAdminsGroup() {
        fillInServerAdminsGroup();
        return serverAdminsGroup;
    }

    private final List<AclEntryProperty> getServerAcls() {
        fillInServerAcls();
        return serverAcls;
    }

    private final List<AclEntryProperty> getNewProjectAcls() {
        fillInNewProjectAcls();
        return newProjectAcls;
    }

    private final List<AclEntryProperty> getProjectAcls() {
        fillInProjectAcls();
        return initialProjectAcls;
    }

    private final List<GroupProperty> getProjectGroups() {
        fillInProjectGroups();
        return projectGroups;
    }

    private final GroupProperty getInvitedGroup() {
        fillInInvitedGroup();
        return invitedGroup;
    }

    private final void fillInCreatingUserField() {
        if (creatingUserField != null) {
            return;
        }

        if (hasFirstUser()) {
            fillInFirstUserRecord();
            // Takes the record's user copy, whose id is INITIAL_USER_ID, so the journal, project
            // and entry records all name the first user as creator.
            creatingUserField = firstUserRecord.user;
        } else {
            // Visitor creates first record
            creatingUserField = new UserField(-1, "Visitor", null);
        }
    }

    private final void fillInFirstProjectField() {
        firstProjectField = new ProjectField(INITIAL_PROJECT_ID, INITIAL_PROJECT_NAME, null);
    }

    private final void fillInFirstUserRecord() {
        // With no first user this returns early and firstUserRecord stays null, which is how
        // returnJournalRecord ends up with a null firstNamedUser.
        if (firstUserRecord != null || !hasFirstUser()) {
            return;
        }

        firstUserRecord = new NewUserRecord();

        firstUserRecord.newUser = new UserField();

        firstUserRecord.newUser.id = INITIAL_USER_ID;
        firstUserRecord.newUser.name = SimpleProperties.loadString(firstUserCreationSettingValues, "name");

        // Requires journalRecord to be assigned already; returnJournalRecord does this before
        // calling any getter.
        firstUserRecord.date = journalRecord.date;
        firstUserRecord.active = true;
        firstUserRecord.forcePasswordChange = false;

        firstUserRecord.user = firstUserRecord.newUser.copy();
        firstUserRecord.principalEncoding = TractionUser.getEncodingForId(INITIAL_USER_ID);

        // The password comes from the first_user "password" setting, with an empty-string default,
        // and is turned into a password field by PasswordUtil.
        firstUserRecord.password = PasswordUtil.getPasswordField(SimpleProperties.loadLicenseEncrypted(firstUserCreationSettingValues, "password", ""));

        // The settings map is the one built by fillInFirstUserSettings, so edits to one are seen
        // in the other.
        firstUserRecord.settings = getFirstUserSettings();
    }

    private final void fillInFirstUserSettings() {
        if (firstUserSettings != null) {
            return;
        }

        firstUserSettings = new HashMap<String, String>();

        // fill in first user settings
        GetPutProperty firstUserSettingsProps = SimpleProperties.asGetPutProperty(firstUserSettings);

        String firstName = SimpleProperties.loadString(firstUserCreationSettingValues, "first_name");
        String lastName = SimpleProperties.loadString(firstUserCreationSettingValues, "last_name");

        SimpleProperties.saveString(firstUserSettingsProps, "profile_firstname", firstName, null);
        SimpleProperties.saveString(firstUserSettingsProps, "profile_lastname", lastName, null);
        // longname is derived from the same first and last names, e.g. "Ann" and "Lee" give "Ann
        // Lee".
        SimpleProperties.saveString(firstUserSettingsProps, "longname", getFullName(firstName, lastName), null);

        String preferredEmail = SimpleProperties.loadString(firstUserCreationSettingValues, "email");

        // Email settings are written only when an email was supplied; the emails list then holds
        // just that one address.
        if (preferredEmail != null) {
            ArrayList<String> emails = new ArrayList<String>();
            emails.add(preferredEmail);
            SimpleProperties.saveString(firstUserSettingsProps, UserPreferences.USER_ATTR_PREFERRED_EMAIL, preferredEmail);
            SimpleProperties.saveList(firstUserSettingsProps, "emails", emails, 1, true);
        }
    }

    private final void fillInFirstProjectInitialEntryRecord() {
        if (firstProjectInitialEntryRecord != null) {
            return;
        }

        firstProjectInitialEntryRecord = new NewContentEntryRecord();

        firstProjectInitialEntryRecord.user = getCreatingUserField();

        firstProjectInitialEntryRecord.tractionId = new TractionIdField();
        // Entry number 1 inside the first project identifies the initial entry.
        firstProjectInitialEntryRecord.tractionId.project = getFirstProjectField();
        firstProjectInitialEntryRecord.tractionId.entry = 1;

        RecordUtil.setDefaultExtendedBasicArticleRecordFields(firstProjectInitialEntryRecord);

        ProjectTemplate.InitialEntry initialEntry = new ProjectTemplate.InitialEntry();

        // Reads firstProjectRecord directly rather than through its getter, so the project record
        // must be built first, as returnJournalRecord does.
        NewProject_.setInitialEntryProperties(firstProjectRecord, initialEntry);

        firstProjectInitialEntryRecord.content = initialEntry.content;

        // A null type or "_default" leaves customEntryType unset on the record.
        if (initialEntry.customEntryType != null && !"_default".equals(initialEntry.customEntryType)) {
            firstProjectInitialEntryRecord.customEntryType = initialEntry.customEntryType;
        }

        // Copies the template entry properties into a new map, so later changes to the record's
        // props do not alter initialEntry.
        firstProjectInitialEntryRecord.props = new HashMap<String, String>(initialEntry.entryProperties);
    }

    private final void fillInFirstProjectRecord() {
        if (firstProjectRecord != null) {
            return;
        }

        firstProjectRecord = new NewProjectRecord();

        firstProjectRecord.user = getCreatingUserField();
        firstProjectRecord.newProject = getFirstProjectField();
        firstProjectRecord.active = true;
        // The first project starts active with drafts disabled.
        firstProjectRecord.isDraftEnabled = false;

        firstProjectRecord.settings = getFirstProjectSettings();

        firstProjectRecord.labelNames = getFirstProjectLabelNames();
    }

    private final void fillInFirstProjectSettings() {
        if (firstProjectSettings != null) {
            return;
        }

        firstProjectSettings = new HashMap<String, String>();
        GetPutProperty projectSettingsPropStore = SimpleProperties.asGetPutProperty(firstProjectSettings);

        // The ACL and groups are written before the template defaults, so any template default
        // with the same key overwrites them via putAll.
        List<AclEntryProperty> projAcls = getProjectAcls();
        AclProperty.saveAclsForProject(projectSettingsPropStore.getNamespace("acl"), projAcls);

        GroupsProperty groupsProp = new GroupsProperty();
        groupsProp.saveGroups(projectSettingsPropStore.getNamespace("groups"), getProjectGroups());

        Map<String, String> settings = firstProjectTemplate.getDefaultSettings();
        firstProjectSettings.putAll(settings);

        Map<?, ?> sections = firstProjectTemplate.getNewspageSectionProperties();
        // Newspage sections are written only when the template defines any.
        if (!sections.isEmpty()) {
            SimpleProperties.saveMap(projectSettingsPropStore.getNamespace("newspagesections"), "data", sections, true);
        }
    }

    /**
     * Unlike most fill-ins this has no cached check, so each call rebuilds the list; it is only
     * reached through fillInFirstProjectRecord, which runs once.
     */
    private final void fillInFirstProjectLabelNames() {
        firstProjectLabelNames = new ArrayList<NewLabelNameRecord>();

        ProjectField firstProjectField = this.getFirstProjectField();

        // For each label type, active labels are added before inactive ones, and a null array from
        // the template adds nothing for that state.
        for (LabelType type : EnumSet.allOf(LabelType.class)) {
            String[] activeArray = firstProjectTemplate.getLabels(type, true);
            if (activeArray != null) {
                for (String ln : activeArray) {
                    // new label names have label ids of -1
                    LabelNameField lnf = new LabelNameField(firstProjectField, -1L, null, type.getName(), ln);
                    firstProjectLabelNames.add(new NewLabelNameRecord(lnf, true, null));
                }
            }

            String[] inactiveArray = firstProjectTemplate.getLabels(type, false);
            if (inactiveArray != null) {
                for (String ln : inactiveArray) {
                    // new label names have label ids of -1
                    LabelNameField lnf = new LabelNameField(firstProjectField, -1L, null, type.getName(), ln);
                    firstProjectLabelNames.add(new NewLabelNameRecord(lnf, false, null));
                }
            }
        }
    }

    private final void fillInJournalSettings() {
        if (journalSettings != null) {
            return;
        }

        journalSettings = new HashMap<String, String>();

        String udConfigName = JournalCreate.getUserDirectoryConfigurationName(journalCreationSettingValues);
        // The attachment store falls back to "webdav" when the creation settings do not name one.
        String asConfigName = SimpleProperties.loadString(journalCreationSettingValues, "attachment_store", "webdav");

        GetPutProperty journalSettingsProps = SimpleProperties.asGetPutProperty(journalSettings);

        SimpleProperties.saveString(journalSettingsProps, "userdirectory", udConfigName);

        SimpleProperties.saveString(journalSettingsProps, "attachmentstore", asConfigName);

        // Records the server version identifier under "lastrunwith".
        SimpleProperties.saveDouble(journalSettingsProps, "lastrunwith", ServerAdmin.TRACTION_SERVER_VERSION_ID);

        SimpleProperties.saveBoolean(journalSettingsProps, "status_enabled", true);
        // displayname is only stored when a display name was passed in.
        if (displayName != null) {
            SimpleProperties.saveString(journalSettingsProps, "displayname", displayName);
        }

        // go through user defaults
        saveUserDefaultBasicJournalPropInt(journalSettingsProps, "profile_projid", String.valueOf(INITIAL_PROJECT_ID));
        saveUserDefaultBasicJournalPropInt(journalSettingsProps, "status_projid", String.valueOf(INITIAL_PROJECT_ID));
        saveUserDefaultBasicJournalPropInt(journalSettingsProps, "liveblog_projid", String.valueOf(INITIAL_PROJECT_ID));

        // saves as a text property
        SimpleProperties.saveString(journalSettingsProps.getNamespace("frontpagesections"), "data", getFrontpageSectionsData());

        // locale
        SimpleProperties.saveString(journalSettingsProps, "locale", ThreadLocalData.getLocale().getName());

        // default the initial permissions
        ArrayList<GroupProperty> serverGroups = new ArrayList<GroupProperty>();

        // With a first user, that user alone is the server administrators group's member; without
        // one, Everyone is made a member instead.
        Set<String> saMembers = new LinkedHashSet<String>();
        if (hasFirstUser()) {
            saMembers.add(this.getFirstUserRecord().principalEncoding);
        } else {
            saMembers.add(Everyone.getInstance().getEncoding());
        }

        // Members must be set before the group is saved below, since saveGroups writes the group
        // as it is at that point.
        getServerAdminsGroup().setMembers(saMembers);

        serverGroups.add(getServerAdminsGroup());

        GroupsProperty groups = new GroupsProperty();
        // Group, server ACL and new-project ACL data are each loaded from the matching namespace
        // of the creation settings before the built list is saved into the journal settings.
        groups.loadInstance(journalCreationSettingValues.getNamespace("groups"));
        groups.saveGroups(journalSettingsProps.getNamespace("groups"), serverGroups);

        AclProperty acl = AclProperty.createInstanceForServer();
        acl.loadInstance(journalCreationSettingValues.getNamespace("acl"));
        acl.saveAcls(journalSettingsProps.getNamespace("acl"), getServerAcls());

        acl = AclProperty.createInstanceForProject();
        acl.loadInstance(journalCreationSettingValues.getNamespace("new_project_acl"));
        acl.saveAcls(journalSettingsProps.getNamespace("new_project_acl"), getNewProjectAcls());
    }

    private final void fillInServerAdminsGroup() {
        if (serverAdminsGroup == null) {
            // Created once by name and reused, so the server ACL, both project ACLs and the saved
            // server groups all refer to the same group encoding.
            serverAdminsGroup = GroupProperty.createInstanceForName(i18n.core("acladmin_migration_group_server_administrators"), null);
        }
    }

    private final void fillInServerAcls() {
        if (serverAcls != null) {
            return;
        }

        serverAcls = new ArrayList<>();
        // Everyone and the administrators group receive allow strings only, while Visitor receives
        // an empty allow string and a deny string.
        serverAcls.add(AclEntryProperty.createForMigration(Everyone.principalEncoding(), getServerAclsEveryoneAllow(), ""));
        serverAcls.add(AclEntryProperty.createForMigration(getServerAdminsGroup().getPrincipalEncoding(), getServerAclsServerAdminsAllow(), ""));
        serverAcls.add(AclEntryProperty.createForMigration(Visitor.principalEncoding(), "", getServerAclsVisitorDeny()));
    }

    private final void fillInInvitedGroup() {
        if (invitedGroup != null) {
            return;
        }

        // initial group for the first project created for the journal
        invitedGroup = GroupProperty.createInstanceForNewJournalInitialProject("__invited");
    }

    private final void fillInNewProjectAcls() {
        if (newProjectAcls != null) {
            return;
        }

        // This is the ACL stored for projects created later on this journal;
        // like the first project's ACL it includes an invited group.

        newProjectAcls = new ArrayList<>();

        newProjectAcls.add(AclEntryProperty.createForMigration(Everyone.principalEncoding(), getInitialProjectAclsEveryoneAllow(), ""));
        newProjectAcls.add(AclEntryProperty.createForMigration(getServerAdminsGroup().getPrincipalEncoding(), getInitialProjectAclsServerAdminsAllow(), ""));
        // Where the first project uses the concrete __invited group, later projects use the
        // placeholder group with argument 0 for the same permissions.
        newProjectAcls.add(AclEntryProperty.createForMigration(NewProjectPlaceholderGroup.principalEncoding(0), getInitialProjectAclsInvitedAllow(), ""));
        newProjectAcls.add(AclEntryProperty.createForMigration(Visitor.principalEncoding(), "", getInitialProjectAclsVisitorDeny()));
    }

    private final void fillInProjectAcls() {
        if (initialProjectAcls != null) {
            return;
        }

        // This is the ACL applied to the first project created with this
        // journal; it matches the new-project ACL, with __invited as the invited group.

        initialProjectAcls = new ArrayList<>();
        // Same entries and permission strings as newProjectAcls; only the third entry differs,
        // using the __invited group's encoding.
        initialProjectAcls.add(AclEntryProperty.createForMigration(Everyone.principalEncoding(), getInitialProjectAclsEveryoneAllow(), ""));
        initialProjectAcls.add(AclEntryProperty.createForMigration(getServerAdminsGroup().getPrincipalEncoding(), getInitialProjectAclsServerAdminsAllow(), ""));
        initialProjectAcls.add(AclEntryProperty.createForMigration(getInvitedGroup().getPrincipalEncoding(), getInitialProjectAclsInvitedAllow(), ""));
        initialProjectAcls.add(AclEntryProperty.createForMigration(Visitor.principalEncoding(), "", getInitialProjectAclsVisitorDeny()));
    }

    private final void fillInProjectGroups() {
        if (projectGroups != null) {
            return;
        }

        projectGroups = new ArrayList<GroupProperty>();
        // The invited group is the only project group saved for the first project.
        projectGroups.add(getInvitedGroup());
    }

    private final JournalCreationRecord returnJournalRecord() {
        // Must be assigned before any getter below, since building the first user record reads
        // journalRecord.date.
        journalRecord = new JournalCreationRecord();

        journalRecord.user = getCreatingUserField();
        journalRecord.firstNamedUser = getFirstUserRecord();
        // Built before the initial entry record, which reads firstProjectRecord directly.
        journalRecord.firstNamedProject = getFirstProjectRecord();

        journalRecord.firstProjectInitialEntryRecord = getFirstProjectInitialEntryRecord();

        CLicenseInfo ci = ServerAdmin.getLicenseInfo();

        // Metadata combines the license id and owner master key from the server license info with
        // the journal config's new-format version identifier.
        journalRecord.tractionMetadata = new TractionEnvironmentJournalCreationMetadata(ci.getLicenseID(), ci.getOwnerMasterKey(), journalConfig.getNewJournalFormatVersionIdentifier(), "7.1");

        journalRecord.displayName = displayName;

        // Journal settings are built last; they reuse the cached first user record and server
        // administrators group.
        journalRecord.journalSettings = getJournalSettings();

        return journalRecord;
    }
}
