package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.util.JavaFileUtil;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Loads configuration definitions and turns them into configurations and configured objects.
 */
public abstract class ConfiguredObjectLoadingService {

    /**
     * Creates an object for each configuration found with the search parameters and puts it into
     * <code>results</code> under its configuration name (and its aliases, where supported). A
     * definition that fails is logged and left out.
     */
    public abstract <C> void createConfiguredObjects(ConfigurationSearchParameters searchParams, ConfigurationCreator configCreator,
            ObjectCreator<? extends C> objectCreator, Map<String, ? super C> results);

    /**
     * Creates the configurations found with the search parameters.
     *
     * @param name2aliases if not <code>null</code>, receives the alias names by the name they refer to
     */
    public abstract void createConfigurations(ConfigurationSearchParameters searchParams, ConfigurationCreator configCreator,
            Map<String, ? super Configuration> results, Map<String, List<String>> name2aliases);

    /**
     * Creates the object for one configuration.
     *
     * @throws com.bralatix.sdk.ConfigurationException if the object cannot be created
     */
    public final <C> C createConfiguredObject(Configuration config, ObjectCreator<C> objectCreator) {
        return ObjectLoadingUtil.create(config, objectCreator);
    }

    public final <C> C createConfiguredObject(String name, Map<?, ?> properties, ConfigurationCreator configCreator,
            ObjectCreator<C> objectCreator) {
        return this.createConfiguredObject(configCreator.createConfiguration(name, properties, null), objectCreator);
    }

    /** Creates configured elements from the properties files of the directory, in the root scope. */
    public final <C extends ConfiguredElement> void createConfiguredObjects(String dir, Class<C> superType,
            Class<? extends C> defaultType, Map<String, ? super C> results) {
        this.createConfiguredObjects(dir, superType, defaultType, results, ConfigurationSearchScope.ROOT_ONLY);
    }

    /** Creates configured elements from the properties files of the directory, in the given scope. */
    public final <C extends ConfiguredElement> void createConfiguredObjects(String dir, Class<C> superType,
            Class<? extends C> defaultType, Map<String, ? super C> results, ConfigurationSearchScope scope) {
        this.createConfiguredObjects(new SimplestConfigurationSearchParameters(new File(dir), ConfigurationFile.PROPERTIES, scope),
                NormalConfigurationCreator.withNoDefaults(), DefaultConfiguredElementCreator.createInstance(superType, defaultType),
                results);
    }

    /** Creates the configurations of the properties files of the directory, in the root scope. */
    public final void createConfigurations(String dir, Map<String, ? super Configuration> results) {
        this.createConfigurations(SimplestConfigurationSearchParameters.withDefaultOptions(dir),
                NormalConfigurationCreator.withNoDefaults(), results, null);
    }

    /** Loads one properties file, named after the file, as a {@link ConfigFile}. */
    public final ConfigFile createSingleGenericConfiguredElement(File file) {
        String name = JavaFileUtil.stripExtension(file.getName());
        return this.createConfiguredObject(
                NormalConfigurationCreator.withNoDefaults().createConfiguration(name, Engine.config.loadSpecificProperties(file), file),
                DefaultConfiguredElementCreator.createInstance(ConfigFile.class, ConfigFile.class));
    }

    /** Loads a draft (an edited copy not yet saved) as a {@link ConfigFile} of the given name. */
    public final ConfigFile createDraftGenericConfiguredElement(String name, TempFile draft) throws IOException {
        return this.createConfiguredObject(name, Engine.config.loadDraftProperties(draft), NormalConfigurationCreator.withNoDefaults(),
                DefaultConfiguredElementCreator.createInstance(ConfigFile.class, ConfigFile.class));
    }
}
