/*
 * Edits project templates and can create a new project from the edited values. initTemplate first
 * tries a source name with a "::" prefix: bare "::" means the server's project defaults, and
 * "::name" means a copy of that existing project. When one is found, its setting values are loaded
 * into the editor map. Otherwise the base class handles ordinary template files. On apply with the
 * "create" action, doCreateProject strips the initial-entry and advanced keys from the map, builds
 * a template, creates the project and redirects to its admin settings page; any other action uses
 * the base class save.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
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

public class ProjectTemplateEdit extends AbstractFileTemplateEdit<ProjectTemplate> {

	/**
	 * The create action selects the new-project template file, and every other action selects the
	 * project-template file.
	 */
	public static final String TEMPLATE_PROJECT_TEMPLATE_NAME = "projecttemplate";
	public static final String TEMPLATE_NEW_PROJECT_NAME = "newproject";
	public static final String ACTION_CREATE_PROJECT = "create";

	@Override
	protected void initTemplate() {
		try {
			//look to see if we are dealing with a non-standard file
			result = getProjectTemplateFromProject(context, fileName);
			// A template with no configuration is the empty one returned for a project name that
			// is not valid, so it is reported as not found. substring(2) drops the "::" prefix.
			if (result != null && result.getConfiguration() == null) {
				throw new GenericNotFoundMessageException("There is no project project named " + fileName.substring(2) + ".");
			}
		} catch (final AuthenticationException ae) {
			// Without server-admin rights the file name is cleared, and the base class
			// initialisation runs with it null.
			fileName = null;
		}
		if (result == null) {
			super.initTemplate();
		} else {
			template = factory.getTemplate(templateDirectoryPath, generatedFileDirectoryPath, ACTION_CREATE_PROJECT.equals(requestedAction) ? TEMPLATE_NEW_PROJECT_NAME
					: TEMPLATE_PROJECT_TEMPLATE_NAME);
			// fileName is always the project-template name, even for the create action. Only the
			// template and path components use the name chosen by action.
			fileName = TEMPLATE_PROJECT_TEMPLATE_NAME;
			isTemplate = true;
			set_path_components(generatedFileDirectoryPath, ACTION_CREATE_PROJECT.equals(requestedAction) ? TEMPLATE_NEW_PROJECT_NAME : TEMPLATE_PROJECT_TEMPLATE_NAME, ".template");
			// The editor works on its own HashMap copy of the template's setting values.
			setMap(new HashMap<String, String>(((ProjectTemplate) result).getSettingValues()));
			display_name = result.getDisplayName();
			ownerId = -1;
			fileIsShared = true;
		}
	}

	@Override
	public void notifyApplyChanges(final GetProperty values) {
		if (ACTION_CREATE_PROJECT.equals(requestedAction)) {
			final Project newProject = doCreateProject();
			if (newProject != null) {
				// The redirect starts from a copy of the current URL, retargets it to the new
				// project's admin settings page, and keeps the h_referer parameter.
				final TractionUrl url = context.getUrl().copy();
				url.setProj(newProject.getName());
				url.setHandler("admin");
				url.setPage("settings");
				url.keepParameter("h_referer");
				try {
					completeViewWithRedirect(url);
				} catch (final IOException ioe) {
					Debug.log.println("Unexpected IOException in FileTemplateEdit on " + requestedAction + " action:");
					ioe.printStackTrace(Debug.log);
				}
			}
		} else {
			super.notifyApplyChanges(values);
		}
	}

	/**
	 * Returns null for a null source or any name without the "::" prefix. Both prefixed forms need
	 * server admin and otherwise throw AuthenticationException. For example, "::docs" loads
	 * project "docs" and, if it is not valid, returns an empty ProjectTemplate; callers detect
	 * that by its null configuration.
	 */
	public static final ProjectTemplate getProjectTemplateFromProject(final Context context, final String source) throws AuthenticationException {
		if (source == null) {
			return null;
		}
		if ("::".equals(source)) {
			context.getSecurityManager().checkServerAdminX();
			return ProjectTemplateUtil.createTemplateFromProjectDefaults(context);
		}
		if (source.startsWith("::")) {
			context.getSecurityManager().checkServerAdminX();
			final Project fromProject = context.getSdkFactory().createProject(context, source.substring(2));
			if (fromProject.isValid()) {
				return context.getSdkFactory().createTemplateFromProject(context, fromProject);
			} else {
				return new ProjectTemplate();
			}
		}
		return null;
	}

	/**
	 * Returns the created project. It returns null after sending a login prompt on an
	 * authentication failure, or after adding the creation error message to the view.
	 */
	protected Project doCreateProject() {
		try {

			GetPutProperty projTemplateProps = SimpleProperties.asGetPutProperty(getMap());

			final CTractionUrl url = context.getUrl();

			// Name, display name, locale and options come from URL parameters. The three booleans
			// default to true when absent.
			final String projectName = SimpleProperties.loadString(url, "newproj_name", null);
			final String displayName = SimpleProperties.loadString(url, "newproj_displayname", null);
			final String templateLocaleName = SimpleProperties.loadString(url, "newproj_templatelocale", null);
			final boolean sectionsFromTemplate = SimpleProperties.loadBoolean(url, "newproj_templatesections", true);
			final boolean permsFromTemplate = SimpleProperties.loadBoolean(url, "newproj_templatepermissions", true);
			final boolean active = SimpleProperties.loadBoolean(url, "newproj_active", true);


			// Only the display name goes into the new project's own settings.
			final GetPutProperty settings = SimpleProperties.asGetPutProperty(new HashMap<String, String>());
			SimpleProperties.saveString(settings, "displayname", displayName);

			//create the template object
			final HashMap<String, String> basic = new HashMap<String, String>();
			basic.put("display_name", (display_name == null ? "Auto-Generated Template" : display_name));
			// When the map has no template_desc, the description is generated from the user's name
			// and the current time.
			basic.put("description", SimpleProperties.loadString(projTemplateProps, "template_desc", "This template was automatically generated for " + context.getUser().getName() + " at " + DateFormats.getUrlDateTimeFormat().format(new Date()) + " for immediate use in creating a project."));

			// Both calls take their keys out of the editor map, and the advanced parser adds its
			// parsed pairs back into it, before the template is built.
			final ProjectTemplate.InitialEntry initialEntry = getInitialEntry();
			handleAdvancedTemplateSettings(initialEntry); // handles advanced tab options

			final ProjectTemplate projectTemplate = ProjectTemplateUtil.createTemplateFromProps(context, projTemplateProps, basic, initialEntry);

			TractionLocale templateLocale = null;
			// The locale is matched by exact name. A missing or unknown name falls back to
			// i18n.getLocale().
			for (final TractionLocale curLocale : i18n.getLocales()) {
				if (curLocale.getName().equals(templateLocaleName)) {
					templateLocale = curLocale;
					break;
				}
			}
			if (templateLocale == null) {
				templateLocale = i18n.getLocale();
			}

			return context.getSdkFactory().createNewProject(context, projectName, projectTemplate, templateLocale, sectionsFromTemplate, permsFromTemplate, active, settings.toReadOnly()).submit();
		} catch (final AuthenticationException ae) {
			TractionSecurityException.sendLoginPrompt(ae, context);
		} catch (final ProjectCreationException pce) {
			context.getTractionView().addErrorMessage(pce.getMessage());
		}
		return null;
	}

	private final ProjectTemplate.InitialEntry getInitialEntry() {
		final ProjectTemplate.InitialEntry initialEntry = new ProjectTemplate.InitialEntry();
		final Map<String, String> map = getMap();
		// remove returns null for an absent key, which leaves the entry content or custom type
		// null.
		initialEntry.content = map.remove("init_proj_entry");
		initialEntry.customEntryType = map.remove("init_proj_entry_custom_type");
		return initialEntry;
	}

	/**
	 * Parses "template_advanced" as one name=value per line, split on any line ending. For
	 * example, "init_proj_entry_prop_color=red" sets color to red in the initial entry's
	 * properties, "theme=dark" puts theme to dark into the map, and a bare "flag" line gives flag
	 * an empty value. Blank lines are skipped.
	 */
	private final void handleAdvancedTemplateSettings(ProjectTemplate.InitialEntry initialEntry) {

		//remove value to prevent storage of this as regular property.
		final Map<String, String> map = getMap();
		final String advancedSettingsStr = StringUtils.trimToNull(map.remove("template_advanced"));
		if (advancedSettingsStr == null) {
			return;
		}

		final String initialEntryEntryPropertySettingPrefix = "init_proj_entry_prop_";
		final int initialEntryEntryPropertySettingPrefixLength = initialEntryEntryPropertySettingPrefix.length();
		for (String advancedSettingStr : advancedSettingsStr.split("(\\n\\r|\\r\\n|\\r|\\n)")) {
			advancedSettingStr = StringUtils.trimToNull(advancedSettingStr);
			if (advancedSettingStr == null) {
				continue;
			}
			final String settingName, settingValue;
			// Only the first '=' splits a line, so values may contain '='. The name part is not
			// trimmed, so "a =b" gives the name "a ".
			final int eq = advancedSettingStr.indexOf("=");
			if (eq == -1) {
				settingName = advancedSettingStr;
				settingValue = "";
			} else {
				settingName = advancedSettingStr.substring(0, eq);
				if (eq == advancedSettingStr.length() - 1) {
					settingValue = "";
				} else {
					settingValue = advancedSettingStr.substring(eq + 1);
				}
			}
			if (settingName.startsWith(initialEntryEntryPropertySettingPrefix)) {
				initialEntry.entryProperties.put(settingName.substring(initialEntryEntryPropertySettingPrefixLength), settingValue);
			} else {
				map.put(settingName, settingValue);
			}
		}
	}

	@Override
	protected ProjectTemplate getCopyElement(String source) {
		try {
			final ProjectTemplate templateObj = getProjectTemplateFromProject(context, source);
			if (templateObj != null) {
				if (templateObj.getConfiguration() == null) {
					throw new GenericNotFoundMessageException("There is no project project named " + source.substring(2) + ".");
				}
				return templateObj;
			}
		} catch (final AuthenticationException ae) {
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
	protected GetProperty getDefaultPropertyStore() {
		// Project defaults come from the master store, falling back to the base class defaults.
		return MasterPropStore.getProjectDefaultsReadOnly().withDefaults(super.getDefaultPropertyStore());
	}
}
