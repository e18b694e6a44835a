package core.traction.sdk.util;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropLocator2;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.atom.data.ProjectDataInterpreter;
import core.traction.sdk.edit.TemplateEntryUtil;
import core.traction.sdk.edit.TemplateOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationUtils;
import tsi.sdk.props.DefaultProperties;
import tsi.sdk.props.MasterPropStore;

/**
 * Shared Project Template utility code
 */
public final class ProjectTemplateUtil {
    private ProjectTemplateUtil() {}

    /**
     * Project properties that are not copied individually but handled
     * together in a separate step.
     */
    public static final List<String> ADVANCED_PROJECT_TEMPLATE_PROPERTIES =
        Arrays.asList( new String[] {
            "template_labels_topic_active", "template_labels_topic_inactive",
            "template_labels_response_active", "template_labels_response_inactive",
            "groups_data", "acl_data", "project_members"
        });

    /**
     * Project properties that will not be copied into new project templates.
     */
    public static final List<String> PROJECT_PROPERTIES_NOT_IN_TEMPLATES =
        Arrays.asList( new String[] {
            "mailuser", "mailpassword", "mailaddr"
        });

    /**
     * Create a Project Template for the given project.
     * @param context The Context to use when realizing the initial entry.
     * @param proj The specific project to create a template from.
     * @return The project template with entry & props from the given project.
     */
    public static final ProjectTemplate createTemplateFromProject(Context context, Project_ proj) {
        Properties configProps = new Properties();
        Map<String, String> templateSettingProps = new HashMap<String, String>();

        ProjectDataInterpreter projData = proj.getProjectDataInterpreter();
        // Note we are deliberately using #getPropertiesNoDefaults because we don't
        // want to copy any of Traction's default project properties into the template.
        GetProperty2 rawProjProps = projData.getPropertiesNoDefaults();

        // Basic settings are written before labels and properties; the later steps never write
        // display_name or description, so those stay as set here.
        setBasicProjectTemplateProperties(proj, configProps, templateSettingProps);
        copyProjectLabelsForTemplate(context, proj, configProps, templateSettingProps);
        // forProject is false here, so the mail account settings are left out of templates made
        // from a project.
        copyProjectPropsForTemplate(rawProjProps, configProps, templateSettingProps, false);
        copyInitialEntryToConfigurationAndTemplateSettings(
            getInitialEntry(context, proj, rawProjProps), configProps, templateSettingProps
        );

        return ConfigurationUtils.createVirtualTemplatedConfiguredElement(
            "::" + proj.getName(), configProps, templateSettingProps, ProjectTemplate.class
        );
    }

    /**
     * Add all the appropriate initial entry info. to the configuration and template settings data.
     * @param initialEntry The initial entry info. to add.  Must not be null.
     * @param configProps The Properties to which to add the initial entry info.  Must not be null.
     * @param templateSettingProps The template setting Map to which to add the initial entry info.
     * Must not be null.
     */
    private static final void copyInitialEntryToConfigurationAndTemplateSettings(
        ProjectTemplate.InitialEntry initialEntry, Properties configProps, Map<String, String> templateSettingProps
    ) {
        configProps.put(
            PropNamespace.ns("settings", "init_proj_entry"),
            initialEntry.content
        );
        templateSettingProps.put("init_proj_entry", initialEntry.content);

        // The custom type setting is written only when a type exists, so no null value is put into
        // the Properties.
        if (initialEntry.customEntryType != null) {
            configProps.put(
                PropNamespace.ns("settings", "init_proj_entry_custom_type"),
                initialEntry.customEntryType
            );
            templateSettingProps.put("init_proj_entry_custom_type", initialEntry.customEntryType);
        }

        // Each entry property is written as a separate configuration setting and also joined into
        // one template_advanced text with one "name=value" line each, using the platform line
        // separator.
        if (!initialEntry.entryProperties.isEmpty()) {
            StringBuilder advancedPropsSettings = new StringBuilder();
            for (Map.Entry<String, String> setting : initialEntry.entryProperties.entrySet()) {
                String settingName = PropNamespace.ns("init_proj_entry_prop", setting.getKey());
                String settingValue = setting.getValue();
                configProps.put(
                    PropNamespace.ns("settings", settingName),
                    settingValue
                );
                advancedPropsSettings.append(settingName);
                advancedPropsSettings.append("=");
                advancedPropsSettings.append(settingValue);
                advancedPropsSettings.append(System.getProperty("line.separator"));
            }
            templateSettingProps.put("template_advanced", advancedPropsSettings.toString());
        }
    }

    /**
     * Create a Project Template for the Journal & Server Project Defaults.
     * @param context The Context to use when realizing the initial entry.
     * @return The project template.
     */
    public static final ProjectTemplate createTemplateFromProjectDefaults(Context context) {
        String projDefPrefix = DefaultProperties.NAMESPACE_PROJECT_DEFAULTS + '_';
        JournalDataInterpreter journalData =
            ServerAdmin.getDbList().getCurrent().getJournalDataInterpreter();
        GetProperty2 rawJournalProps = journalData.getPropertiesNoDefaults();
        Map<String, String> projDefaultsJournalMap = new HashMap<String, String>();

        // Only keys with the project-defaults prefix are kept, with the prefix removed, so the
        // journal and server maps use plain project setting names.
        copyNamespacedPropertiesToHashMap(projDefPrefix, rawJournalProps, projDefaultsJournalMap);

        // If the new_project_acl config property is set, use its value for the ACLs setting.
        Object newProjectACLs = journalData.getPropertiesWithDefaults()
            .getProperty(PropNamespace.ns("new_project_acl", "data"));
        // A new_project_acl value, looked up with defaults, replaces any acl_data taken from the
        // journal project defaults.
        if (newProjectACLs != null) {
            projDefaultsJournalMap.put("acl_data", newProjectACLs.toString());
        }

        GetProperty2 rawServerProps = ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults();
        Map<String, String> projDefaultsServerMap = new HashMap<String, String>();

        copyNamespacedPropertiesToHashMap(projDefPrefix, rawServerProps, projDefaultsServerMap);

        MapPropertyStore rawProjDefaultsInServerProps = new MapPropertyStore(
            "Server Default Project Settings", projDefaultsServerMap
        );
        MapPropertyStore rawProjDefaultsInJournalProps = new MapPropertyStore(
            "Journal Default Project Settings", projDefaultsJournalMap
        );

        // Combine the journal and server project defaults; the journal settings
        // are looked up first.
        PropLocator2 rawProjProps = new PropLocator2(
            rawProjDefaultsInJournalProps, rawProjDefaultsInServerProps
        );

        String dispName = i18n.core("ssetup_projects_templates_new_template_from_defaults_displayname");
        String desc = i18n.core("ssetup_projects_templates_new_template_from_defaults_description");
        Map<String, String> basic = new HashMap<String, String>();
        basic.put("display_name", dispName);
        basic.put("description", desc);
        // A null project makes getInitialEntry skip the entry lookup and read the initial entry
        // from the combined defaults.
        return createTemplateFromProps(context, rawProjProps, basic, getInitialEntry(context, null, rawProjProps), false);
    }

    /**
     * Create a ProjectTemplate from a given set of configuration settings.
     * @param context The Context to use when realizing the initial entry.
     * @param rawProjProps The project properties to apply to the new template.
     * @param basicProps A Map providing values for name and description properties.
     * @param initialEntry The initial entry info. to add to the template.  May be null.
     * @param forProject If true then the properties in <code>PROJECT_PROPERTIES_NOT_IN_TEMPLATES</code>
     * are copied too.
     * @return A new project template with all specified properties.
     */
    public static final ProjectTemplate createTemplateFromProps(Context context, GetProperty2 rawProjProps,
        Map<String, String> basicProps, ProjectTemplate.InitialEntry initialEntry, boolean forProject
    ) {
        Properties configProps = new Properties();
        Map<String, String> templateSettingProps = new HashMap<String, String>();

        setBasicProjectTemplateProperties(basicProps, configProps, templateSettingProps);
        copyProjectPropsForTemplate(rawProjProps, configProps, templateSettingProps, forProject);
        // A null initial entry is swapped for an empty one so the content fallback below and the
        // later copy always receive an object.
        if (initialEntry == null) {
            initialEntry = new ProjectTemplate.InitialEntry();
        }
        // When no content exists, the project defaults are used, and an empty string if those have
        // none.
        if (initialEntry.content == null) {
            // Fall back on the initial entry content of the project defaults.
            initialEntry.content = SimpleProperties.loadString(
                MasterPropStore.getProjectDefaultsReadOnly(), "init_proj_entry", ""
            );
        }
        copyInitialEntryToConfigurationAndTemplateSettings(initialEntry, configProps, templateSettingProps);
        return ConfigurationUtils.createVirtualTemplatedConfiguredElement(
            "Journal & Server Project Defaults", configProps, templateSettingProps,
            ProjectTemplate.class
        );
    }

    /**
     * Copy namespaced properties from {@link GetProperty2} to a HashMap.
     * @param prefix A prefix to match configuration property names against.
     * @param props The GetProperty2 to read.  This can contain properties that don't
     * match the given prefix.
     * @param map A HashMap to copy the matching values from <code>props</code> into.
     */
    public static final void copyNamespacedPropertiesToHashMap(String prefix, GetProperty2 props, Map<String, String> map) {
        int prefixLen = prefix.length();
        for (String key : props.getPropertyNames()) {
            if (key != null && key.startsWith(prefix)) {
                key = key.substring(prefixLen);
                // The value is re-read under the full prefixed name because key was just stripped;
                // the map stores the stripped name, e.g. prefix "proj_x_" and "proj_x_color" store
                // "color".
                String val = props.getProperty(prefix + key);

                map.put(key, val);
            }
        }
    }

    /**
     * Set the basic (name, class, etc.) properties for a project template.
     * @param fromProject The project to create the template from.  If <code>null</code>,
     * treat the template like it's for the 'read-only Project Defaults pseudo-project'.
     * @param configProps The Properties to write the template config. to.
     * @param templateSettingProps The Map to write the template settings to.
     */
    public static final void setBasicProjectTemplateProperties(Project_ fromProject, Properties configProps,
        Map<String, String> templateSettingProps
    ) {
        // A null project is named with the localized project-defaults name, which feeds both the
        // display name and the description.
        String projName = (fromProject == null) ?
            i18n.core("ssetup_projects_templates_project_defaults_name") :
            fromProject.getName();
        String dispName = i18n.core(
            "ssetup_projects_templates_new_template_from_project_displayname", new String[] { projName }
        );
        String desc = i18n.core(
            "ssetup_projects_templates_new_template_from_project_description", new String[] { projName }
        );
        Map<String, String> basic = new HashMap<String, String>();
        basic.put("display_name", dispName);
        basic.put("description", desc);
        setBasicProjectTemplateProperties(basic, configProps, templateSettingProps);
    }

    /**
     * Set the basic (name, class, etc.) properties for a project template.
     * @param basic A Map providing values for name and description properties.
     * @param configProps The Properties to write the template config. to.
     * @param templateSettingProps The Map to write the template settings to.
     */
    public static final void setBasicProjectTemplateProperties(Map<String, String> basic, Properties configProps,
        Map<String, String> templateSettingProps
    ) {
        configProps.put("class", ProjectTemplate.class.getName());
        configProps.put("display_name", basic.get("display_name"));
        configProps.put("description", basic.get("description"));
        templateSettingProps.put("display_name", basic.get("display_name"));
        templateSettingProps.put("template_desc", basic.get("description"));
        // This marker labels the settings map as belonging to a project template.
        templateSettingProps.put("__template", "projecttemplate");
    }

    /**
     * Copy labels that are declared via {@link LabelGroup}s from a particular project
     * into a project template.
     */
    public static final void copyProjectLabelsForTemplate(Context context, Project_ proj, Properties configProps,
        Map<String, String> templateSettingProps
    ) {
        for (LabelGroup lg : proj.getLabelGroups(context)) {
            String type = lg.getName();
            List<String> activeLabelNames = new ArrayList<String>();
            List<String> inactiveLabelNames = new ArrayList<String>();
            LabelNameIterator iter = lg.getLabels().getAll();
            for (LabelName ln; iter.hasNext(); ) {
                ln = iter.next();
                if (ln.isActive()) {
                    activeLabelNames.add(ln.getName(proj));
                }
                else {
                    inactiveLabelNames.add(ln.getName(proj));
                }
            }
            setLabelNames(configProps, templateSettingProps, type, activeLabelNames, inactiveLabelNames);
        }
    }

    /**
     * Add labels that are declared via {@link LabelGroup}s of a particular type to
     * a project template.
     */
    public static final void setLabelNames(Properties configProps, Map<String, String> templateSettingProps,
        String type, List<String> activeLabelNames, List<String> inactiveLabelNames
    ) {
        String labelTypeNS = PropNamespace.ns("labels", type);
        String activePropName = PropNamespace.ns(labelTypeNS, "active");
        String inactivePropName = PropNamespace.ns(labelTypeNS, "inactive");
        // The active and inactive lists are each stored as one string in both outputs; the
        // template settings key is the configuration key inside the template namespace.
        String activePropVal = NativeTypeConversion.listToString(activeLabelNames, true);
        String inactivePropVal = NativeTypeConversion.listToString(inactiveLabelNames, true);

        configProps.put(activePropName, activePropVal);
        configProps.put(inactivePropName, inactivePropVal);
        templateSettingProps.put(PropNamespace.ns("template", activePropName), activePropVal);
        templateSettingProps.put(PropNamespace.ns("template", inactivePropName), inactivePropVal);
    }

    /**
     * Copy the properties of a particular project or of the server configuration
     * into a project template.
     * @param rawProjProps The properties to copy into a project template.
     */
    public static final void copyProjectPropsForTemplate(GetProperty2 rawProjProps,
        Properties configProps, Map<String, String> templateSettingProps, boolean forProject
    ) {
        for (String propName : rawProjProps.getPropertyNames()) {
            // The order of these checks is significant: the advanced names are handled as a group
            // below, and any name starting with init_proj_entry is handled by the initial entry
            // step.
            if (ADVANCED_PROJECT_TEMPLATE_PROPERTIES.contains(propName)) {
                // Skip any of these because they are handled together below.
                continue;
            }
            else if (!forProject && PROJECT_PROPERTIES_NOT_IN_TEMPLATES.contains(propName)) {
                // Skip the mail account settings.
                continue;
            }
            else if (propName.startsWith("init_proj_entry")) {
                // Skip all initial project entry settings as they are handled
                // separately.
                continue;
            }

            String val = rawProjProps.getProperty(propName);
            // Values that are null or the literal text "null" are left out, so they are never
            // written as settings.
            if (val == null || "null".equals(val)) {
                continue;
            }
            templateSettingProps.put(propName, val);
            // Section data is stored as one string in the template settings, but in the
            // configuration it is unpacked into one newspagesections entry per section.
            if ("newspagesections_data".equals(propName)) {
                Map<String, String> sectionData = new HashMap<String, String>();
                NativeTypeConversion.string2map(val, sectionData);
                for (Map.Entry<String, String> sectionDataEntry : sectionData.entrySet()) {
                    configProps.put(
                        PropNamespace.ns("newspagesections", sectionDataEntry.getKey()),
                        sectionDataEntry.getValue()
                    );
                }
            }
            else {
                // Every other copied property goes under the settings namespace of the
                // configuration, while the template settings keep the bare name.
                configProps.put(PropNamespace.ns("settings", propName), val);
            }
        }

        // Create additional settings for the labels, groups and ACLs.
        ArrayList<String> activeLabelNames = new ArrayList<String>();
        ArrayList<String> inactiveLabelNames = new ArrayList<String>();

        // The two loadList calls are joined with |, so both the active and the inactive list are
        // always read; the labels are written only when one of the calls returns true.
        if (
            SimpleProperties.loadList(
                rawProjProps, "template_labels_topic_active", activeLabelNames, 1
            ) |
            SimpleProperties.loadList(
                rawProjProps, "template_labels_topic_inactive", inactiveLabelNames, 1
            )
        ) {
            setLabelNames(configProps, templateSettingProps, "topic", activeLabelNames, inactiveLabelNames);
            // Both lists are cleared so the response labels below start empty instead of adding to
            // the topic labels.
            activeLabelNames.clear(); inactiveLabelNames.clear();
        }

        if (
            SimpleProperties.loadList(
                rawProjProps, "template_labels_response_active", activeLabelNames, 1
            ) |
            SimpleProperties.loadList(
                rawProjProps, "template_labels_response_inactive", inactiveLabelNames, 1
            )
        ) {
            // The response lists are not cleared here because nothing reads them after this step.
            setLabelNames(configProps, templateSettingProps, "response", activeLabelNames, inactiveLabelNames);
        }

        String groupsData = SimpleProperties.loadString(rawProjProps, "groups_data", null);
        String aclsData = SimpleProperties.loadString(rawProjProps, "acl_data", null);
        String projectMembersGroupId = SimpleProperties.loadString(rawProjProps, "project_members", null);

        if (groupsData != null) {
            // Make the project specific groups, ACLs and project members group ID generic
            // for use in the new project template.
            AclsUtil.GroupAndACLsData ga = AclsUtil.generifyProjectGroupsAndACLs(
                groupsData, aclsData, projectMembersGroupId
            );

            configProps.put(PropNamespace.ns("settings", "groups_data"), ga.groupsData);
            templateSettingProps.put("groups_data", ga.groupsData);
            if (ga.aclsData != null) {
                configProps.put(PropNamespace.ns("settings", "acl_data"), ga.aclsData);
                templateSettingProps.put("acl_data", ga.aclsData);
            }
            // A null generic members group ID takes any project_members entry out of both outputs,
            // so the template never keeps a group ID that belongs to the source project.
            if (ga.projectMembersGroupId == null) {
                // No project members group ID, so remove the property from the template.
                configProps.remove(
                    PropNamespace.ns("settings", "project_members")
                );
                templateSettingProps.remove("project_members");
            }
            else {
                configProps.put(PropNamespace.ns("settings", "project_members"), ga.projectMembersGroupId);
                templateSettingProps.put("project_members", ga.projectMembersGroupId);
            }
        }
        else if (aclsData != null) {
            // No groups data doesn't have to mean no data for ACLs.
            configProps.put(PropNamespace.ns("settings", "acl_data"), aclsData);
            templateSettingProps.put("acl_data", aclsData);
        }
    }

    /**
     * Create an optional initial {@link ProjectTemplate} entry based on the current project.
     */
    public static final ProjectTemplate.InitialEntry getInitialEntry(Context context,
        Project_ fromProject, GetProperty2 rawProjProps
    ) {
        NewEntry welcomeEntryCopy = getInitialEntryCopy(context, fromProject);
        ProjectTemplate.InitialEntry initialEntry = new ProjectTemplate.InitialEntry();

        // With no project, or no readable welcome entry, the initial entry comes from the
        // init_proj_entry settings of the given properties.
        if (welcomeEntryCopy == null) {
            copyInitialEntryProperties(rawProjProps, initialEntry);
        }
        else{
            copyInitialEntryProperties(welcomeEntryCopy, initialEntry);
        }

        return initialEntry;
    }

    /**
     * Get the initial 'welcome to your new project' entry.
     * @param context The Context to use when realizing the entry.
     * @param fromProject The source project from which we want the first entry.  May be null if the 'read-only
     * Project Defaults pseudo-project' is being targeted.
     * @return A {@link NewEntry} copy of the first non-erased of the project's first two entries,
     * or <code>null</code>.
     */
    private static final NewEntry getInitialEntryCopy(Context context, Project_ fromProject) {
        if (fromProject == null) {
            return null;
        }

        // Work on a copy so the context's default journal request stays unchanged.
        JournalRequest jreq = context.getDefaultJournalRequest().copy();
        // Draft preview mode is set on a copy of the journal request, so the context's own request
        // does not change.
        jreq.setDraftPreviewMode(true);

        try {
            TractionId welcomeEntryId = null;
            // Only the first two entries are tried. If the first is erased the second is used,
            // unless it is erased too, in which case there is no welcome entry.
            TractionId candidateId = fromProject.getEntryId(0);
            EntryInfo<?, ?, ?, ?, ?, ?, ?> welcomeEntry =
                Engine.meta.getEntryInfo(candidateId.getFqid(), true);

            if (welcomeEntry.isErased()) {
                // Check the second entry..
                candidateId = fromProject.getEntryId(1);
                welcomeEntry =
                    Engine.meta.getEntryInfo(candidateId.getFqid(), true);

                if (!welcomeEntry.isErased()) {
                    welcomeEntryId = candidateId;
                }
            }
            else {
                welcomeEntryId = candidateId;
            }

            if (welcomeEntryId == null) {
                return null;
            }

            RequestedTemplate template = RequestedTemplate.getInstance(welcomeEntryId, false, "text");

            return TemplateEntryUtil.newEntryFromTemplate(
                context, null, template, TemplateOptions.FOR_PROJECT_TEMPLATE
            );
        }
        catch(EntryOutOfRangeException e) {/* ignore */}
        catch(AuthenticationException e) {/* ignore */}

        return null;
    }

    /**
     * Copy the properties of a NewEntry into an InitialEntry bean.
     * @param welcomeEntryCopy The entry to copy properties from.  Must not be <code>null</code>.
     * @param initialEntry The InitialEntry to copy properties into.  Must not be <code>null</code>.
     */
    private static final void copyInitialEntryProperties(NewEntry welcomeEntryCopy, ProjectTemplate.InitialEntry initialEntry) {
        // Title and content are joined with one blank line, in the same form as the default
        // welcome content.
        initialEntry.content = welcomeEntryCopy.getTitle() + "\n\n"
                            +  welcomeEntryCopy.getContent();
        initialEntry.customEntryType = welcomeEntryCopy.getCustomEntryType();
        GetProperty2 entryProps = welcomeEntryCopy.getPropertyStore();
        for (String name : entryProps.getPropertyNames()) {
            initialEntry.entryProperties.put(name, entryProps.getProperty(name));
        }
    }

    /**
     * Copy the initial entry configuration properties of a {@link GetProperty2} into
     * an InitialEntry bean.
     * @param rawProjProps The configuration properties to copy from.  Must not be <code>null</code>.
     * @param initialEntry The InitialEntry to copy properties into.  Must not be <code>null</code>.
     */
    private static final void copyInitialEntryProperties(GetProperty2 rawProjProps, ProjectTemplate.InitialEntry initialEntry) {
        // When no init_proj_entry setting exists, the localized default welcome title and
        // boilerplate are used.
        initialEntry.content = SimpleProperties.loadString(
            rawProjProps, "init_proj_entry", getDefaultInitialEntryContent()
        );
        initialEntry.customEntryType = SimpleProperties.loadString(
            rawProjProps, "init_proj_entry_custom_type", null
        );

        final String initialEntryEntryPropertySettingPrefix = "init_proj_entry_prop_";
        final int initialEntryEntryPropertySettingPrefixLength = initialEntryEntryPropertySettingPrefix.length();
        for (String name : rawProjProps.getPropertyNames()) {
            // Entry properties are kept as settings named init_proj_entry_prop_<name>; the prefix
            // is stripped here, e.g. "init_proj_entry_prop_color" becomes "color".
            if (name != null && name.startsWith(initialEntryEntryPropertySettingPrefix)) {
                initialEntry.entryProperties.put(
                    name.substring(initialEntryEntryPropertySettingPrefixLength),
                    rawProjProps.getProperty(name)
                );
            }
        }
    }

    /**
     * Get the default welcome message content.
     * @return The default welcome message content.
     */
    private static final String getDefaultInitialEntryContent() {
        return i18n.core(
            "projecttemplate_default_init_proj_entry_title", "Welcome to Your New Project"
        ) + "\n\n" +
        i18n.msg(
            "@helplinks", "projecttemplate_all_settings_init_proj_entry_boilerplate"
        );
    }
}
