package tsi.config;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;

/**
 * Reads configuration properties in one file format, per plugin folder.
 */
public interface ConfigurationFormat {
    /**
     * Returns the Properties object for the specified configuration file.
     * @param configFile ConfigurationFile specifying config doc and property name.
     */
    LoadedProperties getProperties(PluginFolder pfolder, ConfigurationFile configFile);

    /**
     * Gets a Properties object for each top-level element in the specified ConfigurationFolder,
     * and stores them in <tt>results</tt>.
     */
    void getAllProperties(PluginFolder pfolder, ConfigurationFolder configFolder, Map<String, LoadedProperties> results);

    /**
     * Gets all the ConfigurationFiles related to the specified folder and returns them
     * in <tt>results</tt>.
     */
    void getFiles(PluginFolder pfolder, ConfigurationFolder configFolder, Collection<ConfigurationFile> results);

    /**
     * Sets where parse errors are written.
     */
    void setErrorStream(PrintWriter out);

    /**
     * Reports timing info for parsing performed so far.
     */
    void reportTiming();

    /**
     * Drops whatever parsed configuration files the format keeps, so they are read again.
     */
    void clearCachedConfigurations();
}
