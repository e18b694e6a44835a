/*
 * Presents two property stores as one Configuration, using PropLocator2 over a primary store and a
 * deferred store. The constructors take either raw stores or a Configuration, which is wrapped in
 * a GetPutPropStore under its own name. The path and template settings are not tracked and return
 * null.
 */
package com.bralatix.sdk.props;

import com.bralatix.sdk.Configuration;

import java.util.Map;

public final class ConfigurationLocator
    extends PropLocator2
    implements Configuration
{

    /**
     * Avoids wrapping when only one configuration exists: a null side returns the other unchanged,
     * and if both are null the result is null.
     */
    public static final Configuration getSingleConfigurationOrLocator(String name, Configuration config1,
                                                                      Configuration config2)
    {
        if(config1==null)
        {
            return config2;
        }
        if(config2==null)
        {
            return config1;
        }
        return new ConfigurationLocator(name, config1, config2);
    }

    private final String name;

    public ConfigurationLocator(String name, PropStore props, PropStore defer)
    {
        super(props, defer);
        this.name = name;
    }


    public ConfigurationLocator(PropStore props, Configuration config)
    {
        this(config.getName(), props, getPropStoreFromConfiguration(config));
    }


    public ConfigurationLocator(Configuration config, PropStore props)
    {
        this(config.getName(),
             getPropStoreFromConfiguration(config),
             props);
    }

    private static final PropStore getPropStoreFromConfiguration(final Configuration config)
    {
        return new GetPutPropStore(config.getName(), config, null);
    }

    @Override
    public final String getName()
    {
        return name;
    }

    @Override
    public final String getPath()
    {
        return null;
    }

    @Override
    public final Map<String, String> getTemplateSettings()
    {
        return null;
    }

    @Override
    public final Configuration getSubSpaceConfiguration(String space, String name)
    {
        // Both the primary and the deferred store are narrowed to the same space, so the
        // sub-configuration keeps the same primary and deferred pairing.
        return new ConfigurationLocator(name, this.store_.getSubSpace(space),this.defer_.getSubSpace(space));
    }

}
