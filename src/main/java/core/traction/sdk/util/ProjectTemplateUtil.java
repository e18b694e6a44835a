/*
 * Builds virtual project templates, either from an existing project or from the project-default
 * properties stored on the current journal and the server. Each builder fills two outputs side by
 * side: a Properties object whose keys are nested under namespaces such as "settings" and
 * "newspagesections", and a flat map of template setting values. Both are then passed to the
 * configured template factory's createVirtual. The steps run in a fixed order: basic name and
 * description, labels, copied project properties with groups and ACLs generified, then the initial
 * entry. The initial entry is taken from the project's first non-erased entry or else from the
 * init_proj_entry properties. The helpers keep no state of their own and share data only through
 * the two containers passed between them.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.admin.ProjectTemplate.InitialEntry;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.atom.data.ProjectDataInterpreter;
import core.traction.sdk.AbstractEntry;
import core.traction.sdk.edit.TemplateEntryLoader;
import core.traction.sdk.edit.TemplateOptions;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.config.ProjectTemplateFactory_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.props.DefaultProperties;
import tsi.sdk.props.MasterPropStore;

public final class ProjectTemplateUtil {

    /**
     * Namespace under which label lists are scoped in the template settings map, and from which
     * stored template label sets are read.
     */
    public static final String SETTING_NAMESPACE_TEMPLATE = "template";
    /**
     * Settings key under which the initial entry's properties are also written as one "name=value"
     * line per property.
     */
    public static final String SETTING_NAME_ADVANCED = SimplePropertyNameMapper.ns(SETTING_NAMESPACE_TEMPLATE, "advanced");

    /**
     * Looked up from the configuration manager on every call instead of being held in a field.
     */
    private static final ProjectTemplateFactory_ projectTemplates() { return ConfigurationManager.getProjectTemplates(); }

    private ProjectTemplateUtil() {}

    public static final ProjectTemplate createTemplateFromProject(Context context, Project_ proj) {
        Properties configProps = new Properties();
        Map<String,String> templateSettingProps = new HashMap<>();

        // Raw properties without defaults, so only values set on the project itself end up in the
        // template.
        ProjectDataInterpreter projData = proj.getProjectDataInterpreter();
        GetProperty rawProjProps = projData.getPropertiesNoDefaults();
        setBasicProjectTemplateProperties(proj, configProps, templateSettingProps);
        // Labels from the live label groups are written first; copyProjectPropsForTemplate can
        // later put stored template label sets, and where the keys match the later put replaces
        // these values.
        copyProjectLabelsForTemplate(context, proj, configProps, templateSettingProps);
        copyProjectPropsForTemplate(rawProjProps, configProps, templateSettingProps);
        copyInitialEntryToConfigurationAndTemplateSettings(
            getInitialEntry(context, proj, rawProjProps), configProps, templateSettingProps
        );

        // The virtual template name is the project name prefixed with "::".
        return projectTemplates().createVirtual("::"+proj.getName(), configProps, templateSettingProps);
    }

    /**
     * Content is always written to both outputs, so it must be non-null because Properties rejects
     * null values. The entry class goes to the config only, and the custom type is considered only
     * when no class name is set. Each entry property is stored under settings in the config and
     * also collected into the advanced text.
     */
    private static final void copyInitialEntryToConfigurationAndTemplateSettings(InitialEntry initialEntry, Properties configProps, Map<String,String> templateSettingProps) {
        GetPutProperty configSettingProps = SimpleProperties.asGetPutProperty(configProps);
        configProps.put(SimplePropertyNameMapper.ns("settings", "init_proj_entry"), initialEntry.content);
        templateSettingProps.put("init_proj_entry", initialEntry.content);
        if (initialEntry.entryClassName != null) {
            configSettingProps.putProperty(SimplePropertyNameMapper.ns("settings", "init_proj_entry_class"), initialEntry.entryClassName);
        }
        else if (initialEntry.customEntryType != null) {
            configSettingProps.putProperty(SimplePropertyNameMapper.ns("settings", "init_proj_entry_custom_type"), initialEntry.customEntryType);
            templateSettingProps.put("init_proj_entry_custom_type", initialEntry.customEntryType);
        }
        // Skipped for an empty property map, so no advanced key is added at all. For properties
        // a=1 and b=2 the advanced value is two lines, each ending with the platform line
        // separator.
        if (!initialEntry.entryProperties.isEmpty()) {
            String lineBreak = System.lineSeparator();
            StringBuilder advancedPropsSettings = new StringBuilder();
            for (Map.Entry<String,String> setting : initialEntry.entryProperties.entrySet()) {
                String entryPropertyName = setting.getKey();
                String value = setting.getValue();
                String settingName = SimplePropertyNameMapper.ns("init_proj_entry_prop", setting.getKey());
                configSettingProps.putProperty(SimplePropertyNameMapper.ns("settings", settingName), value);
                advancedPropsSettings.append(settingName).append("=").append(value).append(lineBreak);
            }
            templateSettingProps.put(SETTING_NAME_ADVANCED, advancedPropsSettings.toString());
        }
    }

    public static final ProjectTemplate createTemplateFromProjectDefaults(Context context) {
        // Only keys starting with this prefix are treated as project defaults, and the prefix is
        // stripped before further use.
        String projDefPrefix = DefaultProperties.NAMESPACE_PROJECT_DEFAULTS + "_";

        JournalDataInterpreter journalData = ServerAdmin.getDbList().getCurrent().getJournalDataInterpreter();
        GetProperty rawJournalProps = journalData.getPropertiesNoDefaults();
        Map<String,String> projDefaultsJournalMap = new HashMap<>();
        copyNamespacedPropertiesToHashMap(projDefPrefix, rawJournalProps, projDefaultsJournalMap);
        // Read with defaults, unlike the other journal properties, and stored under the acl data
        // key so copyProjectPropsForTemplate handles it as the ACL data.
        String newProjectACLs = journalData.getPropertiesWithDefaults()
            .getNamespace("new_project_acl")
            .getProperty("data");
        if (newProjectACLs != null) {
            projDefaultsJournalMap.put(SimplePropertyNameMapper.ns("acl", "data"), newProjectACLs);
        }

        GetProperty rawServerProps = ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults();
        Map<String,String> projDefaultsServerMap = new HashMap<>();
        copyNamespacedPropertiesToHashMap(projDefPrefix, rawServerProps, projDefaultsServerMap);

        // Server values take precedence and journal values act as the fallback; for a key present
        // in both, the server value is the one copied.
        GetProperty rawProjProps = SimpleProperties.asGetProperty(projDefaultsServerMap).withDefaults(
            SimpleProperties.asGetProperty(projDefaultsJournalMap)
        );

        String dispName = i18n.core("ssetup_projects_templates_new_template_from_defaults_displayname");
        String desc = i18n.core("ssetup_projects_templates_new_template_from_defaults_description");
        Map<String,String> basic = new HashMap<>();
        basic.put("display_name", dispName);
        basic.put("description", desc);

        // A null project makes getInitialEntry skip the welcome-entry lookup and read the
        // init_proj_entry properties from the merged defaults.
        return createTemplateFromProps(context, rawProjProps, basic, getInitialEntry(context, null, rawProjProps));
    }

    /**
     * Unlike createTemplateFromProject, no live label groups are read here; labels come only from
     * stored template label properties. The virtual name is fixed whatever basicProps holds.
     */
    public static final ProjectTemplate createTemplateFromProps(Context context, GetProperty rawProjProps, Map<String,String> basicProps, InitialEntry initialEntry) {
        Properties configProps = new Properties();
        Map<String,String> templateSettingProps = new HashMap<>();

        setBasicProjectTemplateProperties(basicProps, configProps, templateSettingProps);
        copyProjectPropsForTemplate(rawProjProps, configProps, templateSettingProps);

        // A null initial entry, or one without content, gets its content from the read-only master
        // project defaults, trimmed or empty, which keeps the later Properties.put from receiving
        // null.
        if (initialEntry == null) {
            initialEntry = new InitialEntry();
        }
        if (initialEntry.content == null) {
            initialEntry.content = SimpleProperties.loadTrimmedOrEmpty(MasterPropStore.getProjectDefaultsReadOnly(), "init_proj_entry");
        }
        copyInitialEntryToConfigurationAndTemplateSettings(initialEntry, configProps, templateSettingProps);

        return projectTemplates().createVirtual("Journal & Server Project Defaults", configProps, templateSettingProps);
    }

    /**
     * Keys that are null or lack the prefix are skipped. The rest are stored with the prefix
     * removed, so "p_x" with prefix "p_" becomes "x" and a key equal to the prefix becomes "".
     * Existing map entries with the same stripped key are overwritten.
     */
    public static final void copyNamespacedPropertiesToHashMap(String prefix, GetProperty props, Map<String,String> map) {
        int prefixLen = prefix.length();
        for (String key : props.getPropertyNames()) {
            if (key != null && key.startsWith(prefix)) {
                String val = props.getProperty(key);
                key = key.substring(prefixLen);
                map.put(key, val);
            }
        }
    }

    public static final void setBasicProjectTemplateProperties(Project_ fromProject, Properties configProps, Map<String,String> templateSettingProps) {
        // A null project falls back to the localized project-defaults name, which is then inserted
        // into both the display name and the description messages.
        String projName = fromProject == null ? i18n.core("ssetup_projects_templates_project_defaults_name") : fromProject.getName();
        String dispName = i18n.core("ssetup_projects_templates_new_template_from_project_displayname", new String[] { projName });
        String desc = i18n.core("ssetup_projects_templates_new_template_from_project_description", new String[] { projName });
        Map<String,String> basic = new HashMap<>();
        basic.put("display_name", dispName);
        basic.put("description", desc);
        setBasicProjectTemplateProperties(basic, configProps, templateSettingProps);
    }

    /**
     * The description goes under "description" in the config but under "template_desc" in the
     * settings map. basic must contain both display_name and description, because Properties
     * throws on null values.
     */
    public static final void setBasicProjectTemplateProperties(Map<String,String> basic, Properties configProps, Map<String,String> templateSettingProps) {
        configProps.put("class", ProjectTemplate.class.getName());
        configProps.put("display_name", basic.get("display_name"));
        configProps.put("description", basic.get("description"));

        templateSettingProps.put("display_name", basic.get("display_name"));
        templateSettingProps.put("template_desc", basic.get("description"));

        // Fixed marker identifying these settings as a project template.
        templateSettingProps.put("__template", "projecttemplate");
    }

    public static final void copyProjectLabelsForTemplate(Context context, Project_ proj, Properties configProps, Map<String,String> templateSettingProps) {
        // Every label group writes both an active and an inactive key, even when a list is empty.
        for (LabelGroup lg : proj.getLabelGroups(context)) {
            String type = lg.getName();

            // NOTE: use a LinkedHashSet which preserves the order as returned from the iterator
            Set<String> activeLabelNames = new LinkedHashSet<String>();
            Set<String> inactiveLabelNames = new LinkedHashSet<String>();

            LabelNameIterator iter = lg.getLabels().getAll();
            while (iter.hasNext()) {
                LabelName ln = iter.next();
                // System labels are never carried into a template.
                if (ln.isSystem()) continue;
                if (ln.isActive()) {
                    // Names are taken as resolved for this project; a repeated name is kept once,
                    // at its first position.
                    activeLabelNames.add(ln.getName(proj));
                } else {
                    inactiveLabelNames.add(ln.getName(proj));
                }
            }

            setLabelNames(configProps, templateSettingProps, type, activeLabelNames, inactiveLabelNames);
        }
    }

    /**
     * The config key stays unscoped while the settings key is namespaced under "template"; both
     * outputs get the same serialized list.
     */
    public static final void setLabelNames(Properties configProps, Map<String,String> templateSettingProps, String type, Set<String> activeLabelNames, Set<String> inactiveLabelNames) {
        String activePropName = ProjectTemplate.getLabelsKey(type,true);
        String inactivePropName = ProjectTemplate.getLabelsKey(type,false);

        String activePropVal = NativeTypeConversion.listToString(activeLabelNames, true);
        String inactivePropVal = NativeTypeConversion.listToString(inactiveLabelNames, true);

        configProps.put(activePropName, activePropVal);
        configProps.put(inactivePropName, inactivePropVal);

        // scope templateSettingProps to the relevant template namespace
        templateSettingProps.put(SimplePropertyNameMapper.ns(SETTING_NAMESPACE_TEMPLATE, activePropName), activePropVal);
        templateSettingProps.put(SimplePropertyNameMapper.ns(SETTING_NAMESPACE_TEMPLATE, inactivePropName), inactivePropVal);
    }
 
    public static final void copyProjectPropsForTemplate(GetProperty rawProjProps, Properties configProps, Map<String,String> templateSettingProps) {
        String newspageSectionsDataProp = SimplePropertyNameMapper.ns("newspagesections","data");
        // Ignored names, null values and the literal string "null" are all skipped before anything
        // is written.
        for (String propName : rawProjProps.getPropertyNames()) {
            if (ignoreRawProjectPropertyForTemplateCopy(propName)) continue;

            String val = rawProjProps.getProperty(propName);
            if (val == null) continue;
            if ("null".equals(val)) continue;

            // For templateSettingProps: keep the flat structure, so just copy it
            templateSettingProps.put(propName, val);

            // For configProps: nest the settings under their namespace
            if (newspageSectionsDataProp.equals(propName)) { // unpack the individual stored section entries
                // The packed section data is parsed into a map and each section becomes its own
                // config key under "newspagesections"; the settings map keeps the packed string
                // unchanged.
                Map<String,String> sectionData = new HashMap<>();
                NativeTypeConversion.string2map(val, sectionData);
                for (Map.Entry<String,String> sectionDataEntry : sectionData.entrySet()) {
                    configProps.put(SimplePropertyNameMapper.ns("newspagesections", sectionDataEntry.getKey()), sectionDataEntry.getValue());
                }
            }
            else {
                configProps.put(SimplePropertyNameMapper.ns("settings", propName), val);
            }
        }

        // Only the two label types with stored template sets are applied here, in
        // topic-then-response order.
        setLabelNames(rawProjProps, configProps, templateSettingProps, LabelType.TOPIC);
        setLabelNames(rawProjProps, configProps, templateSettingProps, LabelType.RESPONSE);

        // set groups/acls
        String groupsDataPropName = SimplePropertyNameMapper.ns("groups", "data");
        String aclsDataPropName = SimplePropertyNameMapper.ns("acl", "data");
        // The groups, ACL and project member keys are in the ignore list, so they reach the
        // outputs only through this block.
        String groupsData = SimpleProperties.loadString(rawProjProps, groupsDataPropName);
        String aclsData = SimpleProperties.loadString(rawProjProps, aclsDataPropName);
        String projectMembersGroupId = SimpleProperties.loadString(rawProjProps, "project_members");
        if (groupsData != null) {
            // When groups exist, both the groups and the ACLs are passed through
            // AclsUtil.generifyProjectGroupsAndACLs, and its results replace the raw values.
            AclsUtil.GroupAndACLsData data = AclsUtil.generifyProjectGroupsAndACLs(groupsData, aclsData, projectMembersGroupId);
            configProps.put(SimplePropertyNameMapper.ns("settings", groupsDataPropName), data.groupsData);
            // NOTE: for templateSettingProps, keep the flat structure, so just copy it
            templateSettingProps.put(groupsDataPropName, data.groupsData);
            if (data.aclsData != null) {
                configProps.put(SimplePropertyNameMapper.ns("settings", aclsDataPropName), data.aclsData);
                templateSettingProps.put(aclsDataPropName, data.aclsData);
            }
            // A null member group id removes any project_members entry already present in either
            // output instead of leaving a stale value.
            if (data.projectMembersGroupId == null) {
                configProps.remove(SimplePropertyNameMapper.ns("settings", "project_members"));
                templateSettingProps.remove("project_members");
            }
            else {
                configProps.put(SimplePropertyNameMapper.ns("settings", "project_members"), data.projectMembersGroupId);
                templateSettingProps.put("project_members", data.projectMembersGroupId);
            }
        }
        else if (aclsData != null) {
            configProps.put(SimplePropertyNameMapper.ns("settings", aclsDataPropName), aclsData);
            templateSettingProps.put(aclsDataPropName, aclsData);
        }
    }

    /**
     * Reads both sets from the project's "template" namespace and writes only when at least one is
     * non-empty. Empty stored sets therefore leave any labels already set from live label groups
     * in place.
     */
    private static final void setLabelNames(GetProperty rawProjProps, Properties configProps, Map<String,String> templateSettingProps, LabelType type) {
        GetProperty rawProjTemplateProps = rawProjProps.getNamespace("template");
        Set<String> activeLabelNames = SimpleProperties.loadSet(rawProjTemplateProps, ProjectTemplate.getLabelsKey(type.getName(), true));
        Set<String> inactiveLabelNames = SimpleProperties.loadSet(rawProjTemplateProps, ProjectTemplate.getLabelsKey(type.getName(), false));

        if (!activeLabelNames.isEmpty() || !inactiveLabelNames.isEmpty()) {
            setLabelNames(configProps, templateSettingProps, type.getName(), activeLabelNames, inactiveLabelNames);
        }
    }

    /**
     * Mail credentials and address, special categories, stored template label keys and the
     * group/ACL keys are excluded, as is every name starting with "init_proj_entry".
     */
    private static final boolean ignoreRawProjectPropertyForTemplateCopy(String propName) {
        switch(propName) {
            case "mailuser": case "mailpassword":
            case "mailaddr":
            case "specialcats":
            case "template_labels_topic_active": case "template_labels_topic_inactive":
            case "template_labels_response_active": case "template_labels_response_inactive":
            case "groups_data": case "acl_data": case "project_members": // NOTE: these props are specially processed and set explicitly by the copyProjectPropsForTemplate() method
                return true;
        }
        return propName.startsWith("init_proj_entry"); // handled separately via getInitialEntry()
    }

    /**
     * A copy of the project's welcome entry is preferred; the properties are used only when no
     * copy could be made.
     */
    public static final InitialEntry getInitialEntry(Context context, Project_ fromProject, GetProperty rawProjProps) {
        NewEntry welcomeEntryCopy = getInitialEntryCopy(context, fromProject);
        InitialEntry initialEntry = new InitialEntry();
        if (welcomeEntryCopy == null) {
            copyInitialEntryProperties(rawProjProps, initialEntry);
        }
        else {
            copyInitialEntryProperties(welcomeEntryCopy, initialEntry);
        }
        return initialEntry;
    }

    /**
     * Returns null for a null project, for a missing or erased welcome entry, or when the copy
     * fails with an AuthenticationException, which is logged as a warning.
     */
    private static final NewEntry getInitialEntryCopy(Context context, Project_ fromProject) {
        if (fromProject == null) return null;
        AbstractEntry<?,?,?,?,?,?,?,?> welcomeEntry = getWelcomeEntryForTemplate(context, fromProject);
        if (welcomeEntry != null) {
            try {
                // No journal request is passed; the entry is converted to text format using the
                // project-template options.
                return TemplateEntryLoader.newEntryFromTemplate(null, welcomeEntry, NewContentEntry.ContentFormat.TEXT, TemplateOptions.FOR_PROJECT_TEMPLATE);
            } catch (AuthenticationException e) {
                Debug.logWarning(Debug.sdk, e, "Failed to load new entry from "+welcomeEntry);
            }
        }
        return null;
    }

    private static final AbstractEntry<?,?,?,?,?,?,?,?> getWelcomeEntryForTemplate(Context context, Project_ fromProject) {
        // Entry 0 is tried first and entry 1 is used only when entry 0 is erased; when both are
        // erased the result is null.
        TractionId welcomeEntryId = fromProject.getEntryId(0);

        JournalRequest_ jreq = (JournalRequest_)context.getDefaultJournalRequest().copy();
        // Draft preview mode is set on the object returned by copy(), not on the context's default
        // request itself.
        jreq.setDraftPreviewMode(true);

        try {
            EntryInfo<?,?,?,?,?,?,?> welcomeEntryInfo = Engine.meta.getEntryInfo(welcomeEntryId.getFqid(), true); // entry 0
            if (!welcomeEntryInfo.isErased()) {
                return welcomeEntryInfo.getEntry(jreq);
            }
            welcomeEntryId = fromProject.getEntryId(1);
            welcomeEntryInfo = Engine.meta.getEntryInfo(welcomeEntryId.getFqid(), true); // entry 1, used when entry 0 is erased
            return welcomeEntryInfo.isErased() ? null : welcomeEntryInfo.getEntry(jreq);
        }
        catch(JournalException e) {
            // welcomeEntryId has already been switched to entry 1 if the failure happened after
            // entry 0 was found erased, so the log names the entry that was being loaded.
            Debug.logWarning(Debug.sdk, e, "Failed to load welcome entry " + welcomeEntryId);
        }
        return null;
    }

    private static final void copyInitialEntryProperties(NewEntry welcomeEntryCopy, InitialEntry initialEntry) {
        // The title and body are joined with a blank line, so title "Hi" and body "Body" give
        // "Hi\n\nBody". customEntryType stays null, so the class name branch is the one written
        // later.
        initialEntry.content = welcomeEntryCopy.getTitle() + "\n\n" + welcomeEntryCopy.getContent();
        initialEntry.entryClassName = welcomeEntryCopy.getEntryClass().getName();
        GetProperty entryProps = welcomeEntryCopy.getProperties();
        for (String name : entryProps.getPropertyNames()) {
            initialEntry.entryProperties.put(name, entryProps.getProperty(name));
        }
    }

    /**
     * Content falls back to the localized default when init_proj_entry is unset, and the custom
     * type stays null when unset. Every "init_proj_entry_prop_" key is copied with the prefix
     * removed, so "init_proj_entry_prop_color" becomes "color".
     */
    private static final void copyInitialEntryProperties(GetProperty rawProjProps, InitialEntry initialEntry) {
        initialEntry.content = SimpleProperties.loadString(rawProjProps, "init_proj_entry", getDefaultInitialEntryContent());
        initialEntry.customEntryType = SimpleProperties.loadString(rawProjProps, "init_proj_entry_custom_type", null);
        String initialEntryEntryPropertySettingPrefix = "init_proj_entry_prop_";
        int initialEntryEntryPropertySettingPrefixLength = initialEntryEntryPropertySettingPrefix.length();
        for (String name : rawProjProps.getPropertyNames()) {
            if (name != null && name.startsWith(initialEntryEntryPropertySettingPrefix)) {
                initialEntry.entryProperties.put(name.substring(initialEntryEntryPropertySettingPrefixLength), rawProjProps.getProperty(name));
            }
        }
    }

    private static final String getDefaultInitialEntryContent() {
        // A localized title with an English fallback, a blank line, then the help boilerplate
        // text.
        return i18n.core("projecttemplate_default_init_proj_entry_title", "Welcome to Your New Project") + "\n\n" + i18n.msg("@helplinks", "projecttemplate_all_settings_init_proj_entry_boilerplate");
    }

}
