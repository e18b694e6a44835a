package com.bralatix.sdk;

import com.bralatix.sdk.props.PropStore2;

import java.util.Map;

/**
 * A named set of configuration properties.
 *
 */
public interface Configuration extends PropStore2
{
    /**
     * @return name (key) for this object.
     */
    @Override
    String getName();

    /**
     * @return path (key) for this object.
     */
    String getPath();

    /**
     * gets arbitrary extensions to this configuration object.
     * @return the template settings
     */
    Map<String,String> getTemplateSettings();

    /**
     * Returns the configuration of a subspace.
     * @param name subspace name
     * @param filePath file path
     * @return the subspace configuration
     */
    default Configuration getSubSpaceConfiguration(String name, String filePath)
    {
        // The subspace reads the keys under the namespace name from this configuration.
        return new com.bralatix.sdk.props.GetPropertyConfiguration(filePath,
            new com.bralatix.sdk.props.GetPropertyNamespace(name, this));
    }

    /** This configuration under another name. */
    default Configuration withNewName(String name)
    {
        return new com.bralatix.sdk.props.StaticForwardingConfiguration(this)
        {
            @Override
            public String getName()
            {
                return name;
            }
        };
    }
}
