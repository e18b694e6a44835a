package tsi.config;

import com.bralatix.sdk.util.JavaFileUtil;

import java.io.File;

/**
 * A pretty minimal class for defining the search parameters for named configurations, allowing the extension derived
 * from the type of configuration to help define the search.
 */
public class SimplestConfigurationSearchParameters implements ConfigurationSearchParameters {

    /**
     * Searches only the root of the given directory, for properties files, with the path converted
     * to the platform's separators.
     */
    public static final SimplestConfigurationSearchParameters withDefaultOptions(final String directoryPath) {
        return new SimplestConfigurationSearchParameters(new File(JavaFileUtil.platformSpecificPath(directoryPath)),
                ConfigurationFile.PROPERTIES, ConfigurationSearchScope.ROOT_ONLY);
    }

    private final File directory;
    private final ConfigurationFile.Extension fileExtension;
    private final ConfigurationSearchScope baseScope;

    public SimplestConfigurationSearchParameters(File directory, ConfigurationFile.Extension fileExtension, ConfigurationSearchScope baseScope) {
        this.directory = directory;
        this.fileExtension = fileExtension;
        this.baseScope = baseScope;
    }

    @Override
    public final File getDirectory() {
        return this.directory;
    }

    @Override
    public final ConfigurationFile.Extension getExtension() {
        return this.fileExtension;
    }

    @Override
    public final ConfigurationSearchScope getBaseScope() {
        return this.baseScope;
    }
}
