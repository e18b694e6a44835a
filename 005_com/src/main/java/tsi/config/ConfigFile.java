package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;

import java.io.PrintWriter;
import java.util.Map;

/**
 * Configured element whose configuration is rebuilt from its own setting values.
 */
public final class ConfigFile extends ConfiguredElement
{
    @Override
    public final void setConfiguration(final Configuration config)
    {
        // The first call must happen before getSettingValues, which reads from the configuration
        // that was just set.
        super.setConfiguration(config);

        final Map<String, String> settings = getSettingValues();
        // Carries the normal metadata properties of the incoming config over into the settings
        // that are used to rebuild it.
        SpecialConfigurationProperty.copyNormalMetaDataProperties(config, settings);

        // Replace the configuration with one built from the collected settings
        super.setConfiguration(new Configuration_(config.getName(),
                                                  settings));
    }

    /**
     * A ConfigFile never accepts a configuration as valid.
     */
    @Override
    public final boolean validateConfiguration(final Configuration config,
                                                  final PrintWriter pw)
    {
        return false;
    }
}
