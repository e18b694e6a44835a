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
import core.traction.sdk.event.EntryNotifier_;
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
 * Create a new project.
 */
public final class NewProject_ extends AbstractSingleRecordAdminOperation<Project, NewProjectRecord, NewProjectRecordProcessor.Result, ProjectCreationException>
	implements NewProject {

	/** The name of the Project being created */
	private final String projectName;

	/** An optional template */
	private final ProjectTemplate projectTemplate;

	private final TractionLocale templateLocale;

	/** Whether the new Project gets created with sections as defined by template */
	private final boolean sectionsFromTemplate;

	/** Whether the new Project gets permissions (ACLs and groups) from template */
	private final boolean permsFromTemplate;

	private final boolean active;

	private final GetProperty properties;

	/**
	 * Copies of all the settings from the project template, plus the other properties
	 * that we get from the admin interface.
	 */
	public static final void applySettings(ProjectTemplate projectTemplate,
			GetProperty otherProperties, boolean permsFromTemplate, GetPutProperty settingProps) {
		// A null template is allowed, and the template's defaults are simply skipped. Later puts
		// override values copied here.
		if (projectTemplate != null)
			settingProps.copyFrom(projectTemplate.getDefaultSettings()); // all the settings in the DefaultSettings property

		// The display name is excluded because it is stored on the record field, not in the
		// settings.
		settingProps.putProperties(otherProperties, ImmutableSet.of("displayname")); // all the other properties, except the display name

		setAclsAndGroups(projectTemplate, permsFromTemplate, settingProps);
	}

	/**
	 * Set the ACLs and groups for the project, based on whether they come from the template or not.
	 * Missing groups or ACLs are taken from the server defaults, and the result is adjusted to conform with the new requirements.
	 * @param projectTemplate the template
	 * @param permsFromTemplate whether the new space has permissions from the template
	 * @param settingProps the properties of the new space where the new permissions will be set.
	 */
	public static final void setAclsAndGroups(ProjectTemplate projectTemplate, boolean permsFromTemplate, GetPutProperty settingProps) {
		// With template permissions, the template's groups and ACLs replace the current data.
		// Without them, any group, ACL or members data is dropped so that the server defaults
		// apply below. permsFromTemplate with a null template would fail here.
		if (permsFromTemplate) {
			settingProps.getNamespace("groups").putAllProperties(projectTemplate.getConfiguration().getNamespace("groups"));
			settingProps.getNamespace("acl").putAllProperties(projectTemplate.getConfiguration().getNamespace("acl"));
		}
		else {
			settingProps.getNamespace("groups").removeProperty("data");
			settingProps.getNamespace("acl").removeProperty("data");
			settingProps.removeProperty("project_members");
		}

		JournalDataInterpreter journalData = ServerAdmin.getJournalInfo().getJournalDataInterpreter();
		GetPutProperty groupsSettingProps = settingProps.getNamespace("groups");
		// Blank data falls back to the server defaults in both the template and non-template
		// cases.
		if (StringUtils.isBlank(groupsSettingProps.getProperty("data"))) { // no groups yet: use the server defaults
			Debug.setup.println("Using server default groups for new space.");
			journalData.getNewProjectGroupsProperty().saveInstance(groupsSettingProps);
		}
		GetPutProperty aclsSettingProps = settingProps.getNamespace("acl");
		if (StringUtils.isBlank(aclsSettingProps.getProperty("data"))) { // no ACLs yet: use the server defaults
			Debug.setup.println("Using server default ACLs for new space.");
			journalData.getNewProjectAclProperty().saveInstance(aclsSettingProps);
		}
		// The groups, ACLs and members id are normalized together. Each is written back only when
		// the helper returns a value for it, so a null keeps the existing data.
		AclsUtil.GroupAndACLsData aclsAndGroups = AclsUtil.generifyProjectGroupsAndACLs(groupsSettingProps.getProperty("data"),
				aclsSettingProps.getProperty("data"), settingProps.getProperty("project_members"));
		if (aclsAndGroups.groupsData != null)
			groupsSettingProps.putProperty("data", aclsAndGroups.groupsData);
		if (aclsAndGroups.aclsData != null)
			aclsSettingProps.putProperty("data", aclsAndGroups.aclsData);
		if (aclsAndGroups.projectMembersGroupId != null)
			settingProps.putProperty("project_members", aclsAndGroups.projectMembersGroupId);

		GroupsProperty groupsProp = new GroupsProperty();
		groupsProp.loadInstance(groupsSettingProps.toReadOnly());
		String invitedGroupId = null;
		List<GroupProperty> groups = CollectionsUtil.arrayList(groupsProp.getGroups());
		for (GroupProperty group: groups) {
			String groupName = group.getRawName();
			// The name match ignores case. The first "__invited" group found is reused.
			if ("__invited".equalsIgnoreCase(groupName)) {
				invitedGroupId = group.getId();
				break;
			}

		}
		if (invitedGroupId == null) {
			// When none exists, an invited group is added with the next generic id ({0}, the new-project
			// ACL's invited placeholder, when there are no groups) and the groups are saved back. The
			// list is a copy, so it is the list that is saved.
			GroupProperty invitedGroup = GroupProperty.createInstanceForNewProjectAclsInvitedGroup(AclsUtil.getNextGenericGroupId(groups));
			groups.add(invitedGroup);
			invitedGroupId = invitedGroup.getId();
			groupsProp.saveGroups(groupsSettingProps, groups);
		}
		String membersGroupId = settingProps.getProperty("project_members");
		// A space always ends up with a members group, defaulting to the invited group.
		if (StringUtils.isBlank(membersGroupId))
			settingProps.putProperty("project_members", invitedGroupId);
	}

	/**
	 * Set the initial entry properties for an entry record.
	 * @param record the record
	 * @param initialEntry the inital entry from the parameters
	 */
	public static final void setInitialEntryProperties(NewProjectRecord record, ProjectTemplate.InitialEntry initialEntry) {
		setInitialEntryProperties(SimpleProperties.asGetPutProperty(record.getSettingsForWrite()), initialEntry);
	}

	/**
	 * Set the initial entry properties for an entry record.
	 * @param projectSettings the new project's settings
	 * @param initialEntry the inital entry from the parameters
	 */
	public static final void setInitialEntryProperties(GetPutProperty projectSettings, ProjectTemplate.InitialEntry initialEntry) {
		String authorUserIdSpec = projectSettings.getProperty("init_proj_entry_author");
		if (StringUtils.isNotBlank(authorUserIdSpec))
			initialEntry.authorUserId = NativeTypeConversion.stringToInt(authorUserIdSpec, Integer.MIN_VALUE);

		String content = projectSettings.getProperty("init_proj_entry");
		if (StringUtils.isNotBlank(content))
			initialEntry.content = content;

		EntryClass entryClass = ConfigurationManager.getEntryClasses().getEntryClass(projectSettings.getProperty("init_proj_entry_class"));

		if (entryClass != null) {
			// Only entry classes that prefer a custom type set the type; the class goes into the
			// initial entry's "_class" property. Other known classes leave the custom type
			// untouched, and the custom-type setting is then ignored.
			if (entryClass.preferCustomEntryType())
				initialEntry.customEntryType = entryClass.getCustomEntryTypeName();
			String classValue = entryClass.getClassEntryPropertyValue();
			if (classValue != null)
				initialEntry.entryProperties.put("_class", classValue);
		}
		else { // this is not an entry class
			String customEntryType = projectSettings.getProperty("init_proj_entry_custom_type");
			if (StringUtils.isNotBlank(customEntryType))
				initialEntry.customEntryType = customEntryType;
		}
		
		// now just get all the properties for the initial entry
		GetPutProperty otherEntryProperties = projectSettings.getNamespace("init_proj_entry_prop");
		// Each entry property is moved out of the space settings, so it is copied to the entry and
		// not kept as a space setting.
		for (String otherEntryPropertyName: otherEntryProperties.getPropertyNames()) {
			initialEntry.entryProperties.put(otherEntryPropertyName, otherEntryProperties.getProperty(otherEntryPropertyName));
			otherEntryProperties.removeProperty(otherEntryPropertyName);
		}
		// now clear all the "init_proj_entry_X" properties
		projectSettings.removeProperty("init_proj_entry_author");
		projectSettings.removeProperty("init_proj_entry");
		projectSettings.removeProperty("init_proj_entry_class");
		projectSettings.removeProperty("init_proj_entry_custom_type");
		projectSettings.removeProperty("init_proj_entry_custom_type");
	}

	/**
	 * Filled by setupRecord and read in postProcess. It is only used when isValid reports an entry
	 * to create.
	 */
	private final ProjectTemplate.InitialEntry initialEntry = new ProjectTemplate.InitialEntry();

	/**
	 * Return a new ProjectCreation operation for an administrator user
	 * on the given context.
	 */
	public static final NewProject_ createForAdministrator(Context_ ctx, String projectName,
			ProjectTemplate projectTemplate, TractionLocale templateLocale, boolean sectionsFromTemplate, boolean permsFromTemplate,
			boolean active, GetProperty properties) {
		return new NewProject_(ctx, projectName, projectTemplate, templateLocale, sectionsFromTemplate, permsFromTemplate, active, properties);
	}

	private static final GetPutProperty getAclsProps(GetPutProperty projectProperties) {
		return projectProperties.getNamespace("acl");
	}

	private static final GetPutProperty getGroupsProps(GetPutProperty projectProperties) {
		return projectProperties.getNamespace("groups");
	}

	private static final void restoreLocale(TractionLocale oldLocale) {
		if (oldLocale != null)
			ThreadLocalData.setLocale(oldLocale);
	}

	private NewProject_(Context_ ctx, String projectName, ProjectTemplate projectTemplate,
			TractionLocale templateLocale, boolean sectionsFromTemplate, boolean permsFromTemplate,
			boolean active, GetProperty properties) {
		super(ctx);
		this.projectName = projectName;
		this.projectTemplate = projectTemplate;
		this.templateLocale = templateLocale;
		this.sectionsFromTemplate = sectionsFromTemplate;
		this.permsFromTemplate = permsFromTemplate;
		this.active = active;
		this.properties = properties;
		if (projectTemplate == null)
			Debug.logWarning("No template specified for the new space '"+projectName+"'.");
	}

	@Override
	public final Project submit() throws AuthenticationException, ProjectCreationException {
		super.submit_();
		// Success is recorded before a stored creation exception is thrown. The project may
		// therefore exist even when submit throws.
		setSubmitResult(result.project, !result.hadFatalException());

		if (result.creationException() != null) // an exception was recorded during the creation
			throw result.creationException();
		return result.project;
	}

	@Override
	protected final ProjectCreationException newException(String msg, int flags) {
		return new ProjectCreationException(msg, flags);
	}

	@Override
	protected final void cleanup() {
		// nothing to do
	}

	@Override
	protected final void fireEvents() {
		ctx.getNotifier().createProject().notify(ctx, result.project);
	}

	@Override
	protected final void preProcess() {
		// nothing to do
	}

	@Override
	protected final void check(boolean requireSecurity) throws AuthenticationException, ProjectCreationException, LicenseException, MessageException {
		if (requireSecurity && ctx != null)
			ctx.getSecurityManager().checkCreateNewProjectX();
		ServerAdmin.conditions.checkCreateNewProjectX(active);
	}

	@Override
	protected final void postProcess() {
		// The initial entry is created only after the space record has been processed, so
		// result.project exists.
		if (!initialEntry.isValid()) // no initial entry needed
			return;
		try {
			EntryRecordProcessor.Result initialEntryResult = createInitialEntry(result.getNewRecordDate());
			fireInitialEntryEvent(initialEntryResult);

			// A failed initial entry does not undo the space. The exception is logged and added to
			// the result, which submit then throws.
			if (initialEntryResult.submitException() != null)
				throw initialEntryResult.submitException();
		}
		catch (Exception e) {
			Debug.logError(e, "There was an unexpected exception attempting to create the initial entry for the new space "+result.project.getName()+".");
			result.addException(e);
		}
	}

	private final void fireInitialEntryEvent(EntryRecordProcessor.Result initialEntryResult) {
		// No event for an entry that failed fatally.
		if (initialEntryResult.hadFatalException())
			return;
		NewRecord_.fireEntryEvent(ctx, ctx.user(), EntryNotifier_.post, initialEntryResult);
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
	protected final void setupRecord(NewProjectRecord record) throws ProjectCreationException {
		record.newProject = new ProjectField();
		record.newProject.name = projectName;
		record.active = active;
		record.user = UserField.fromUser(ctx.getUser());

		TractionLocale oldLocale = null;
		// Labels and settings are built under the template's locale. The previous locale is
		// restored in finally, even when setup throws.
		if (templateLocale != null) {
			oldLocale = ThreadLocalData.getLocale();
			ThreadLocalData.setLocale(templateLocale);
		}
		try {
			record.displayName = StringUtils.trimToNull(properties.getProperty("displayname"));

			setLabels(record);
			GetPutProperty settingProps = SimpleProperties.asGetPutProperty(record.getSettingsForWrite());

			applySettings(projectTemplate, properties, permsFromTemplate, settingProps);

			setNewspageSections(record);
			setInitialEntryProperties(settingProps, initialEntry);
		} finally {
			// When templateLocale was null, oldLocale stays null and the thread locale is left as
			// it is.
			restoreLocale(oldLocale);
		}
	}

	/**
	 * Populate the "labels" in the JournalRecord.
	 */
	private final void setLabels(NewProjectRecord record) {
		if (projectTemplate == null)
			return;
		record.labelNames = new ArrayList<NewLabelNameRecord>();
		for (LabelType labelType: LabelType.values()) {
			// Active labels are added before inactive ones for each label type.
			for (String ln: projectTemplate.getLabels(labelType.getName(), true))
				addLabelName(record, labelType, ln, true);
			for (String ln: projectTemplate.getLabels(labelType.getName(), false))
				addLabelName(record, labelType, ln, false);
		}
	}

	/**
	 * Create the new label name.
	 * @param record the project create record that is being filled-in
	 * @param labelType the type of the label
	 * @param ln the label name (determines the label code)
	 * @param labelActiveStatus whether the label is active
	 */
	private final void addLabelName(NewProjectRecord record, LabelType labelType, String ln, boolean labelActiveStatus) {
		// Quotes are stripped before validation. An invalid name is logged and skipped, and does
		// not fail the creation.
		ln = RsColonLabel.removeCharsIgnoringEscaped(ln, '"');
		if (LabelNameUtil.isValidCategoryName(ln)) {
			// -1L and null are passed as the label id and code fields, which the record processor
			// assigns.
			LabelNameField lnf = new LabelNameField(record.newProject.copy(), -1L, null, labelType.getName(), ln);
			record.labelNames.add(new NewLabelNameRecord(lnf, labelActiveStatus, null));
		}
		else
			Debug.setup.println("Invalid label name '", ln, "' from the '", projectTemplate.getName(), "' project template.");
	}

	@Override
	protected final NewProjectRecordProcessor.Result processRecord(NewProjectRecord record) {
		return Engine.processors.processNewProjectRecord(record, (ctx == null) ? null : ctx.jreq());
	}

	@Override
	protected final ProjectCreationException fatalException(Exception e) {
		return ProjectCreationException.fromException(e);
	}

	/**
	 * Create the initial entry record.
	 * @param recordDate the date to be set for the record
	 * @return the result of processing the entry record.
	 */
	private final EntryRecordProcessor.Result createInitialEntry(Date recordDate) {
		NewContentEntryRecord initialEntryRecord = new NewContentEntryRecord();
		// set all the fields of the entry using the same date as the space
		RecordUtil.setBasicEntryRecordFields(initialEntryRecord, ctx.getUser(), result.project, null, recordDate, false, false);
		initialEntryRecord.displayDate = recordDate;
		// now set all of the extended fields as per new entry defaults
		RecordUtil.setDefaultExtendedBasicArticleRecordFields(initialEntryRecord);

		RecordUtil.setContent(ctx, initialEntryRecord, "", initialEntry.content);
		if (initialEntry.customEntryType != null && // there is a custom entry type
				!"_default".equals(initialEntry.customEntryType))// it isn't the default type
			initialEntryRecord.customEntryType = initialEntry.customEntryType;
		initialEntryRecord.props = new HashMap<>(initialEntry.entryProperties);

		// Processed with a copy of the default journal request, not the request that created the
		// space.
		return Engine.processors.processArticleRecord(initialEntryRecord, (JournalRequest_)ctx.getDefaultJournalRequest().copy());
	}

	/**
	 * Set the "section" properties for the record from the template, but only
	 * if the sections should come from the template.
	 */
	private final void setNewspageSections(NewProjectRecord record) {
		// With no template or template sections off, newspageSections stays unset.
		if (projectTemplate != null && sectionsFromTemplate)
			record.newspageSections = CollectionsUtil.hashMap(projectTemplate.getNewspageSectionProperties());
	}
}
