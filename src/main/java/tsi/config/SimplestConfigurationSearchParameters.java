/*
 * Immutable holder for the directory, file extension and search scope used when looking for
 * configuration files; each getter returns its value exactly as given.
 */
package tsi.config;

import com.bralatix.sdk.util.JavaFileUtil;

import java.io.File;

public class SimplestConfigurationSearchParameters implements ConfigurationSearchParameters {
    private final File
    directory;

    private final ConfigurationFile.Extension
    fileExtension;

    private final ConfigurationSearchScope
    baseScope;

    /**
     * Runs the path through JavaFileUtil.platformSpecificPath before building the File, whereas
     * the public constructor takes a File as is.
     */
    public static final SimplestConfigurationSearchParameters
    createInstance(
        final String directoryPath,
        final ConfigurationFile.Extension fileExtension,
        final ConfigurationSearchScope baseScope
    ) {
        return new SimplestConfigurationSearchParameters(new File(JavaFileUtil.platformSpecificPath(directoryPath)), fileExtension, baseScope);
    }

    /** @returns a 'default' set of search parameters, using a {@linkplain ConfigurationFile#PROPERTIES properties file}
    extension and a {@linkplain ConfigurationSearchScope#ROOT_ONLY non-recursive search mode}. */
    public static final SimplestConfigurationSearchParameters
    withDefaultOptions(
        final String directoryPath
    ) {
        return new SimplestConfigurationSearchParameters(new File(JavaFileUtil.platformSpecificPath(directoryPath)), ConfigurationFile.PROPERTIES, ConfigurationSearchScope.ROOT_ONLY);
    }

    /**
     * No argument is checked for null; a null is stored and later returned by its getter.
     */
    public SimplestConfigurationSearchParameters(
        final File directory,
        final ConfigurationFile.Extension fileExtension,
        final ConfigurationSearchScope baseScope
    ) {
        this.directory= directory;
        this.fileExtension= fileExtension;
        this.baseScope= baseScope;
    }

    @Override
    public final File
    getDirectory() {
        return this.directory;
    }

    @Override
    public final ConfigurationFile.Extension
    getExtension() {
        return this.fileExtension;
    }

    @Override
    public final ConfigurationSearchScope
    getBaseScope() {
        return this.baseScope;
    }
}
