package tsi.config;

import com.bralatix.sdk.Configuration;

import java.io.File;
import java.util.Map;

/**
 * Turns the loaded properties of one configuration definition into a {@link Configuration}.
 */
public interface ConfigurationCreator {

    /**
     * @param name       the configuration name (the file name without its extension)
     * @param properties the loaded properties
     * @param file       the file the properties came from, or <code>null</code> if unknown
     */
    Configuration createConfiguration(String name, Map<?, ?> properties, File file);
}
