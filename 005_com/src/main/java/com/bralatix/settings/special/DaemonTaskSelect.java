/*
 * Supplies the choices for a ConfiguredElementSelect from the daemons held by the server-wide
 * daemon factory.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;

import java.util.List;

/**
 * A {@link ConfiguredElementSelect} that lists daemon tasks.
 */
public class DaemonTaskSelect extends ConfiguredElementSelect<ConfiguredElement>
{
    /**
     * {@inheritDoc}
     */
    @Override
    protected final List<? extends ConfiguredElement> getElements(Context context)
    {
        // The context argument is not consulted, so every caller gets the same server-wide list.
        return ServerConfiguration.getInstance().getDaemonFactory().getDaemons();
    }
}
