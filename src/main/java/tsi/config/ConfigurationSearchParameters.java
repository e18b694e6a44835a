package tsi.config;

import java.io.File;

/**
 * Where to look for configuration files: a directory (relative to each configuration root), the
 * extension of the files and the roots to search.
 */
public interface ConfigurationSearchParameters {

    File getDirectory();

    ConfigurationFile.Extension getExtension();

    ConfigurationSearchScope getBaseScope();
}
