/*
 * Loads project templates from the project/templates directory under a config directory into a
 * name-keyed map when constructed, then answers lookups, full lists and selectable subsets from
 * that map. The same creator builds both loaded templates and virtual ones made from in-memory
 * properties, but virtual templates are never added to the map.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.config.ProjectTemplateFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentSkipListMap;

final public class ProjectTemplateFactory_ extends AbstractConfiguredElementFactory implements ProjectTemplateFactory {

    public final static String PROJECT_DIR = "project";
    public final static String TEMPLATES_DIR = "templates";

    public static final ProjectTemplateFactory_ createInstance(String configDirectoryPath) {

        return new ProjectTemplateFactory_(configDirectoryPath);

    }

    /**
     * Example: for configDir "config" with a "/" separator this returns config/project/templates.
     */
    public static final String getTemplatesDirectoryPath(String configDir) {

        return configDir + File.separator + PROJECT_DIR + File.separator + TEMPLATES_DIR;

    }

    private static final ObjectCreator<ProjectTemplate> getCreator() {
        return DefaultConfiguredElementCreator.createInstance(ProjectTemplate.class, ProjectTemplate.class);

    }

    private final Map<String, ProjectTemplate> templates;

    private ProjectTemplateFactory_(String configDirectoryPath) {

        super(configDirectoryPath);

        // The skip-list map keeps templates sorted by name and allows concurrent reads, but
        // rejects null keys.
        this.templates = new ConcurrentSkipListMap<>();

        // Searches the templates directory for properties files in the HOME_AND_ROOT scope and
        // puts each created template into the map.
        initLoader().createConfiguredObjects(new SimplestConfigurationSearchParameters(new File(getTemplatesDirectoryPath(configDirectoryPath)), ConfigurationFile.PROPERTIES,
                ConfigurationSearchScope.HOME_AND_ROOT), NormalConfigurationCreator.withNoDefaults(), getCreator(), templates);

    }

    @Override
    public final ProjectTemplate getTemplate(String name) {

        // ConcurrentSkipListMap.get throws on a null key, so null is answered here first.
        if (name == null) {
            return null;
        }

        return templates.get(name);

    }

    @Override
    public final List<ProjectTemplate> getAllTemplates() {

        // Returns a fresh list, so callers cannot change the map; its order follows the sorted
        // names.
        return new ArrayList<ProjectTemplate>(templates.values());

    }

    @Override
    public final List<ProjectTemplate> getSelectableTemplates() {

        return ConfigurationUtils.getSelectable(templates.values());

    }

    public final ProjectTemplate createVirtual(String name, Properties configProps, Map<String, String> templateSettingProps) {

        Map<String, String> configPropsMap = new LinkedHashMap<String, String>();

        for (Map.Entry<Object, Object> e : configProps.entrySet()) {

            Object k = e.getKey();

            Object v = e.getValue();

            // Properties may hold non-string keys or values, so each is converted with toString
            // while nulls stay null.
            configPropsMap.put(k == null ? null : k.toString(), v == null ? null : v.toString());

        }

        // The name gets a project-template: prefix, and the path points where a file-based
        // template of that name would live.
        Configuration config = new VirtualConfiguration("project-template:" + name, getTemplatesDirectoryPath(configDirectoryPath) + File.separator + name, configPropsMap, templateSettingProps);
        return initLoader().createConfiguredObject(config, getCreator());

    }

}
