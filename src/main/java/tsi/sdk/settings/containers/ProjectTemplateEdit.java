/*
 * Edits project templates through the file-template editor and can turn the edited values into a
 * new project. A source of "::" or "::name" makes initTemplate and getCopyElement build the
 * template from the server's project defaults or from an existing project; other sources go
 * through the inherited file handling. When the requested action is "create", notifyApplyChanges
 * calls doCreateProject. That method reads the new project's name, locale and flags from the URL,
 * folds the initial-entry and advanced settings out of the edited map, builds a template and
 * submits creation. A successful creation is followed by a redirect to the new project's settings
 * page.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.ProjectCreationException;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.util.ProjectTemplateUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.props.MasterPropStore;

public class ProjectTemplateEdit extends AbstractFileTemplateEdit<ProjectTemplate>
{
    public static final String TEMPLATE_PROJECT_TEMPLATE_NAME = "projecttemplate";
    public static final String TEMPLATE_NEW_PROJECT_NAME = "newproject";
    
    /**
     * Compared with requestedAction; it also selects the "newproject" template instead of
     * "projecttemplate".
     */
    public static final String ACTION_CREATE_PROJECT = "create";
    
    
    public ProjectTemplateEdit(Context context, Configuration config)
    {
        super(context, config);
    }



    @Override
    protected void initTemplate()
    {
        try {
            // fileName is used as the source here. A template without a configuration means the
            // named project was not found; for example, "::sales" reports "sales".
            result = getProjectTemplateFromProject(context, fileName);
            if ( result != null && result.getConfiguration() == null)
                throw new GenericNotFoundMessageException("There is no project project named " + fileName.substring(2) + ".");
        } catch (AuthenticationException ae) {
            // On an authentication failure the file name is cleared, and initialization falls
            // through to the inherited handling below.
            fileName = null;
        }
        
        if (result == null)
        {
            super.initTemplate();
            return;
        }
        
        template = this.factory.getTemplate(templateDirectoryPath, generatedFileDirectoryPath, ACTION_CREATE_PROJECT.equals(requestedAction) ? TEMPLATE_NEW_PROJECT_NAME : TEMPLATE_PROJECT_TEMPLATE_NAME);
        fileName = TEMPLATE_PROJECT_TEMPLATE_NAME;
        isTemplate = true;
        
        this.set_path_components(generatedFileDirectoryPath, ACTION_CREATE_PROJECT.equals(requestedAction) ? TEMPLATE_NEW_PROJECT_NAME : TEMPLATE_PROJECT_TEMPLATE_NAME, ".template");
        // The edited map starts as a new HashMap copy of the template's setting values, so later
        // edits do not change the map held by result.
        this.setMap(new HashMap<String, String>(result.getSettingValues()));
        
        display_name = result.getDisplayName();
        ownerId = -1;
        fileIsShared = true;
    }



    @Override
    public void notifyApplyChanges(GetProperty values)
    {
        if (ACTION_CREATE_PROJECT.equals(requestedAction))
        {
            Project newProject = doCreateProject();
            // Null means creation failed and doCreateProject has already shown a login prompt or
            // an error message, so no redirect happens.
            if (newProject != null)
            {
                // Copies the current URL and retargets it at the admin settings page of the new
                // project, asking to keep the h_referer parameter.
                TractionUrl url = context.getUrl().copy();
                url.setProj(newProject.getName());
                url.setHandler("admin");
                url.setPage("settings");
                url.keepParameter("h_referer");
                try {
                    completeViewWithRedirect(url);
                } catch (IOException ioe) {
                    // A failure while redirecting is only logged, because by then the project has
                    // already been created.
                    Debug.log.println("Unexpected IOException in FileTemplateEdit on " + requestedAction + " action:");
                    ioe.printStackTrace(Debug.log);
                }
            }
        } else
        {
            super.notifyApplyChanges(values);
        }
        
    }
    
    
    public static final ProjectTemplate getProjectTemplateFromProject(Context context, String source) throws AuthenticationException {
        // Only "::"-prefixed sources name a project; null and any other string give null, leaving
        // the caller to its own handling.
        if (source == null)
            return null;
        if ("::".equals(source)) {
            // "::" alone means the server-wide project defaults, which require server-admin
            // rights.
            context.getSecurityManager().checkServerAdminX();
            
            return ProjectTemplateUtil.createTemplateFromProjectDefaults(context);
        } else if ( source.startsWith("::")) {
            String projName = source.substring(2);
            Project fromProject = context.getSdkFactory().createProject(projName);
            // Server admins get a not-found error for an unknown name. For others, the admin check
            // runs only on a valid project, and a template is built from the project either way.
            if ( context.getSecurityManager().checkServerAdminQ() && ! fromProject.isValid()) {
                throw new GenericNotFoundMessageException("No such space ");
            }
            if (fromProject.isValid()) {
                context.getSecurityManager().checkAdminX(fromProject);
            }
            return context.getSdkFactory().createTemplateFromProject(fromProject);
        }
        
        return null;
    }
    
    
    protected Project doCreateProject()
    {
        try
        {
            GetPutProperty projTemplateProps = SimpleProperties.asGetPutProperty(getMap());
            CTractionUrl url = context.getUrl();
            
            
            // All creation inputs come from the URL; the three flags default to true when absent.
            String projectName = SimpleProperties.loadString(url, "newproj_name", null);
            String displayName = SimpleProperties.loadString(url, "newproj_displayname", null);
            String templateLocaleName = SimpleProperties.loadString(url, "newproj_templatelocale", null);
            boolean sectionsFromTemplate = SimpleProperties.loadBoolean(url, "newproj_templatesections", true);
            boolean permsFromTemplate = SimpleProperties.loadBoolean(url, "newproj_templatepermissions", true);
            boolean active = SimpleProperties.loadBoolean(url, "newproj_active", true);
            
            // The display name goes into the new project's own settings, separate from the
            // template's display name placed in basic.
            GetPutProperty settings = SimpleProperties.asGetPutProperty(new HashMap<String, String>());
            SimpleProperties.saveString(settings, "displayname", displayName);

            HashMap<String, String> basic = new HashMap<String, String>();
            // Falls back to a fixed name when the edited template has none. The description below
            // falls back to generated text naming the current user and the current time.
            basic.put("display_name", this.display_name == null ? "Auto-Generated Template" : this.display_name);
            basic.put("description", SimpleProperties.loadString(projTemplateProps, "template_desc", "This template was automatically generated for " + context.getUser().getName() + " at " + DateFormats.getUrlDateTimeFormat().format(new Date()) + " for immediate use in creating a project."));
            
            // The init_proj_entry keys are taken out of the edited map here, and
            // handleAdvancedTemplateSettings may then add entry properties. Both steps must finish
            // before createTemplateFromProps receives the entry.
            ProjectTemplate.InitialEntry initialEntry = this.getInitialEntry();
            
            this.handleAdvancedTemplateSettings(initialEntry);
            
            ProjectTemplate projectTemplate = ProjectTemplateUtil.createTemplateFromProps(context, projTemplateProps, basic, initialEntry);
            
            
            TractionLocale templateLocale = null;
            // Picks the installed locale whose name equals the requested one; with no match, or no
            // parameter, the default from i18n.getLocale() is used.
            for(TractionLocale curLocale : i18n.getLocales()) {
            	if (curLocale.getName().equals(templateLocaleName)) {
                	templateLocale = curLocale;
                	break;
                }
            }
            if (templateLocale == null) {
            	templateLocale = i18n.getLocale();
            }
            
            return context.getSdkFactory().createNewProject(
                    projectName,
                    projectTemplate,
                    templateLocale,
                    sectionsFromTemplate,
                    permsFromTemplate,
                    active,
                    settings.toReadOnly()
            ).submit();
        } catch (AuthenticationException ae)
        {
            // Authentication and creation failures are reported through the context and end in
            // null, which notifyApplyChanges treats as no project.
            TractionSecurityException.sendLoginPrompt(ae, context);
        } catch (ProjectCreationException pce)
        {
            context.getTractionView().addErrorMessage(pce.getMessage());
        }
        return null;
    }
    
    
    private final ProjectTemplate.InitialEntry getInitialEntry()
    {
        // Both values are removed from the map, so they no longer appear among its plain settings;
        // an absent key leaves the field null.
        ProjectTemplate.InitialEntry initialEntry = new ProjectTemplate.InitialEntry();
        
        Map<String, String> map = this.getMap();
        
        initialEntry.content = map.remove("init_proj_entry");
        initialEntry.customEntryType = map.remove("init_proj_entry_custom_type");
        
        return initialEntry;
    }
    
    private final void handleAdvancedTemplateSettings(ProjectTemplate.InitialEntry initialEntry)
    {
        Map<String, String> map = this.getMap();
        
        // The template_advanced value is taken out of the map and holds one setting per line; a
        // blank or whitespace-only value ends the method early.
        String advancedSettingsStr = StringUtils.trimToNull(map.remove("template_advanced"));
        
        // Nothing to do without advanced settings
        if(advancedSettingsStr == null)
            return;
        
        // So we know what setting to look for
        String initialEntryEntryPropertySettingPrefix = "init_proj_entry_prop_";
        int initialEntryEntryPropertySettingPrefixLength = initialEntryEntryPropertySettingPrefix.length();
        
        // Splits on any line-ending style; blank lines are skipped below.
        String[] advancedSettings = advancedSettingsStr.split("(\\n\\r|\\r\\n|\\r|\\n)"); // split on new lines
        
        for(String advancedSettingStr : advancedSettings)
        {
            
            advancedSettingStr = StringUtils.trimToNull(advancedSettingStr);
            if(advancedSettingStr == null)
                continue;
            
            // Splits on the first '=', so "a=b=c" gives name "a" and value "b=c", while "flag" and
            // "flag=" both give an empty value. Whitespace around '=' stays part of the name or
            // value.
            int eq = advancedSettingStr.indexOf("=");
            String settingName, settingValue; 
            
            if(eq == -1) // no equals sign, thus key with no associated value
            {
                settingName = advancedSettingStr;
                settingValue = "";
            } else
            {
                settingName = advancedSettingStr.substring(0, eq);
                
                if(eq == advancedSettingStr.length() - 1)
                    settingValue = "";
                else
                    settingValue = advancedSettingStr.substring(eq + 1);
            }
            
            // Prefixed names become initial-entry properties with the prefix stripped, so
            // "init_proj_entry_prop_color=red" stores color=red. Every other line adds or
            // overwrites a plain setting in the map.
            if(settingName.startsWith(initialEntryEntryPropertySettingPrefix))
                initialEntry.entryProperties.put(settingName.substring(initialEntryEntryPropertySettingPrefixLength), settingValue);
            else
                map.put(settingName, settingValue);
        }
    }


    @Override
    protected ProjectTemplate getCopyElement(String source) {
        try {
            ProjectTemplate templateObj = getProjectTemplateFromProject(context, source);
            if (templateObj != null) {
                // Same not-found rule as initTemplate. An authentication failure prompts for login
                // and then falls back to the inherited copy lookup, as a non-"::" source does.
                if ( templateObj.getConfiguration() == null)
                    throw new GenericNotFoundMessageException("There is no project project named " + source.substring(2) + ".");
                return templateObj;
            }
        } catch (AuthenticationException ae) {
            TractionSecurityException.sendLoginPrompt(ae, context);
        }
        return super.getCopyElement(source);
    }



    @Override
    protected final Class<ProjectTemplate> getElementSuperType() {
        return ProjectTemplate.class;
    }



    @Override
    protected final Class<? extends ProjectTemplate> getElementDefaultType() {
        return ProjectTemplate.class;
    }



    @Override
    protected GetProperty getDefaultPropertyStore()
    {
        // Reads the read-only project defaults, layered over the inherited default store as their
        // defaults.
        return MasterPropStore.getProjectDefaultsReadOnly().withDefaults(super.getDefaultPropertyStore());
    }
    
    
}
