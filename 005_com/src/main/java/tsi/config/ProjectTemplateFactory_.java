package tsi.config;

import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.config.ProjectTemplateFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public final class ProjectTemplateFactory_ extends AbstractConfiguredElementFactory implements ProjectTemplateFactory
{
	public final static String PROJECT_DIR = "project";

	public final static String TEMPLATES_DIR = "templates";

	/**
	 * Given the configuration directory, return the templates subdirectory path
	 * for the configuration.
	 *
	 * @param configDir the configuration directory
	 *
	 * @return the templates directory path
	 */
	public final static String getTemplatesDirectoryPath(final String configDir)
	{
		// For example, "config" gives "config/project/templates" on a system using "/".
		return configDir + File.separator + PROJECT_DIR + File.separator + TEMPLATES_DIR;
	}

	/**
	 * The skip-list map keeps templates sorted by name and is safe for concurrent reads. It
	 * rejects null keys, which is why getTemplate checks for null first.
	 */
	private final Map<String, ProjectTemplate> templates = new ConcurrentSkipListMap<String, ProjectTemplate>();

	@Override
	public final ProjectTemplate getTemplate(final String name)
	{
	    if(name == null)
	        return null;

		return templates.get(name);
	}

	@Override
	public final List<ProjectTemplate> getAllTemplates()
	{
		// A snapshot copy is returned, so callers cannot change the map.
		return new ArrayList<ProjectTemplate>(templates.values());
	}

	@Override
	public final List<ProjectTemplate> getSelectableTemplates()
	{
		return ConfigurationUtils.getSelectable(templates.values());
	}

	/**
	 * Load the project templates from the templates directory of the given configDir.
	 *
	 * @param configDir the configuration directory
	 */
	public final void init(final String configDir)
	{
		// Templates are loaded into this map from the home and root configuration folders.
		loader().createConfiguredElements(getTemplatesDirectoryPath(configDir), ProjectTemplate.class, null, templates, ConfigurationSearchScope.HOME_AND_ROOT);
	}
}
