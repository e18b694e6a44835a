package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class ConfiguredElementLoadingService {

    /**
     * Creates configured elements of a given {@link ConfiguredElement} type from the configurations
     * found with the given search parameters.
     *
     * @param elementParams The parameters that specify where configurations should be searched for.
     * @param creation      The parameters that specify how to create configurations.
     * @param instMtds      Methods for the creation/instantiation of configured elements.
     * @param results       Receives the resulting configured elements.
     */
    public abstract <C extends ConfiguredElement> void createConfiguredElements(
            ConfigurationSearchParameters elementParams,
            ConfigurationCreator creation,
            InstanceParameters<C> instMtds,
            Map<String, ? super C> results
    );

    /**
     * Creates a configured element from the given configuration.
     */
    public abstract <C extends ConfiguredElement> C createConfiguredElement(
            final Configuration config,
            final InstanceParameters<? extends C> instMtds
    );

    /**
     * Validates the given configuration and returns the class that will be the actual instance for it.
     */
    public abstract <C> Class<? extends C> loadValidatedInstanceClass(
            final Configuration config,
            final InstanceParameters<C> mtds
    );

    /**
     * Creates the configurations found with the given search parameters.
     *
     * @param elementParams    The parameters that specify where configurations should be searched for.
     * @param creation         The configuration creator.
     * @param results          Receives the created configurations.
     * @param initProblems     If not null, where to put the problems encountered while loading configurations.
     */
    public abstract void createConfigurations(
            ConfigurationSearchParameters elementParams,
            ConfigurationCreator creation,
            Map<String, ? super Configuration> results,
            Map<String, List<String>> initProblems
    );

    /**
     * Searches the directory with default search options and no default properties, creating
     * elements of superClass with defaultElementType as the fallback class.
     */
    public final <C extends ConfiguredElement> void createConfiguredElements(
            final String dir,
            final Class<C> superClass,
            final Class<? extends C> defaultElementType,
            final Map<String, ? super C> results
    ) {
        this.createConfiguredElements(
                SimplestConfigurationSearchParameters.withDefaultOptions(dir),
                NormalConfigurationCreator.withNoDefaults(),
                SimplestInstanceParameters.withDefaultOptions(superClass, defaultElementType),
                results
        );
    }

    /**
     * Same as the directory overload above, but reads only properties files and lets the caller
     * choose how deep the search goes.
     */
    public final <C extends ConfiguredElement> void createConfiguredElements(
            final String dir,
            final Class<C> superClass,
            final Class<? extends C> defaultElementType,
            final Map<String, ? super C> results,
            final ConfigurationSearchScope scope
    ) {
        this.createConfiguredElements(
                new SimplestConfigurationSearchParameters(new File(dir), ConfigurationFile.PROPERTIES, scope),
                NormalConfigurationCreator.withNoDefaults(),
                SimplestInstanceParameters.withDefaultOptions(superClass, defaultElementType),
                results
        );
    }

    public final <C extends ConfiguredElement> C createConfiguredElement(
            final String name,
            final Map<?, ?> properties,
            final ConfigurationCreator creation,
            final InstanceParameters<C> instMtds
    ) {
        // No parent or default configuration is passed, so the element sees only the given
        // properties.
        final var config = creation.createConfiguration(name, properties, null);
        return this.createConfiguredElement(config, instMtds);
    }

    public final <C extends ConfiguredElement> C createConfiguredElement(
            final String name,
            final Map<?, ?> properties,
            final Class<C> superClass,
            final Class<? extends C> defaultElementType
    ) {
        return this.createConfiguredElement(
                name,
                properties,
                NormalConfigurationCreator.withNoDefaults(),
                SimplestInstanceParameters.withDefaultOptions(superClass, defaultElementType)
        );
    }

    public final <C extends ConfiguredElement> C createSingleConfiguredElement(
            final String name,
            final File file,
            final Class<C> superClass,
            final Class<? extends C> defaultElementType
    ) {
        // Loads one properties file directly rather than searching a directory; the name is
        // supplied by the caller, not taken from the file.
        return this.createConfiguredElement(
                name,
                Engine.config.loadSpecificProperties(file),
                NormalConfigurationCreator.withNoDefaults(),
                SimplestInstanceParameters.withDefaultOptions(superClass, defaultElementType)
        );
    }

    public final <C extends ConfiguredElement> C createDraftConfiguredElement(
            final String name,
            final TempFile temp,
            final Class<C> superClass,
            final Class<? extends C> defaultElementType
    )
    throws IOException {
        // Reads properties from a temporary draft file, so an edited configuration can be
        // instantiated before it is saved.
        return this.createConfiguredElement(
                name,
                Engine.config.loadDraftProperties(temp),
                NormalConfigurationCreator.withNoDefaults(),
                SimplestInstanceParameters.withDefaultOptions(superClass, defaultElementType)
        );
    }

    public final ConfigFile createSingleGenericConfiguredElement(final String name, final File file) {
        return this.createSingleConfiguredElement(name, file, ConfigFile.class, ConfigFile.class);
    }

    public final ConfigFile createDraftGenericConfiguredElement(final String name, final TempFile temp)
    throws IOException {
        return this.createDraftConfiguredElement(name, temp, ConfigFile.class, ConfigFile.class);
    }

    public final ConfigFile createSingleGenericConfiguredElement(final File config) {
        // The element name is the file name without its extension, e.g. "nightly.properties"
        // becomes "nightly".
        return this.createSingleGenericConfiguredElement(JavaFileUtil.stripExtension(config.getName()), config);
    }

    public final <C> Class<? extends C> loadValidatedInstanceClass(
            final Configuration config,
            final String classProperty,
            final Class<C> superClass,
            final Class<? extends C> defaultClass
    ) {
        // The first argument false marks the class property as optional, so the default class may
        // be used; problems are reported to Debug.err.
        return this.loadValidatedInstanceClass(
                config,
                SimplestInstanceParameters.createInstance(
                        false,
                        classProperty,
                        superClass,
                        defaultClass,
                        Debug.err
                )
        );
    }

    public final <C> Class<? extends C> loadRequiredValidatedInstanceClass(
            final Configuration config,
            final String classProperty,
            final Class<C> superClass,
            final Class<? extends C> defaultClass
    ) {
        // Identical to loadValidatedInstanceClass except that the class property is marked
        // required (true).
        return this.loadValidatedInstanceClass(
                config,
                SimplestInstanceParameters.createInstance(
                        true,
                        classProperty,
                        superClass,
                        defaultClass,
                        Debug.err
                )
        );
    }

    public final void createConfigurations(
            final String dir,
            final Map<String, ? super Configuration> results,
            final ConfigurationSearchScope scope
    ) {
        // Passing null for initProblems means loading problems are not collected for the caller.
        this.createConfigurations(
                new SimplestConfigurationSearchParameters(new File(dir), ConfigurationFile.PROPERTIES, scope),
                NormalConfigurationCreator.withNoDefaults(),
                results,
                null
        );
    }

    public final void createConfigurations(
            final String dir,
            final Map<String, ? super Configuration> results
    ) {
        // Only the top level of the directory is searched; subdirectories are not included.
        this.createConfigurations(dir, results, ConfigurationSearchScope.ROOT_ONLY);
    }

    /**
     * Checks that the given configured element, created with the given configuration, holds it, then
     * returns that element.
     *
     * @return the value that was passed in.
     * @throws IllegalStateException If the instance returns null when
     * {@link ConfiguredElement#getConfiguration()}
     * is invoked subsequently.
     */
    public final <C extends ConfiguredElement> C applyConfiguration(final Configuration config, final C element) {

        // An element that silently discards its configuration would later fail far from the cause,
        // so this is rejected at once.
        if (element.getConfiguration() == null) {
            throw new IllegalStateException(
                    "No Configuration was returned by this " + String.valueOf(element.getClass())
                            + " after it was created with one."
            );
        }

        return element;
    }
}
