/*
 * Adds no members of its own; construction only forwards the context and configuration to the
 * ProjectSettings constructor.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;

/**
 * Uses ProjectSettings unchanged.
 */
public class ProjectMailboxSettings extends ProjectSettings
{
    public ProjectMailboxSettings(Context context, Configuration config) {
        super(context, config);
    }

}
