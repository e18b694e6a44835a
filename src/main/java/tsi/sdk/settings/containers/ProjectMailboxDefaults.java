/*
 * Adds no members of its own; construction passes the context and configuration straight to the
 * ProjectDefaults constructor.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;

/**
 * Uses ProjectDefaults unchanged.
 */
@Deprecated
public class ProjectMailboxDefaults extends ProjectDefaults
{
    public ProjectMailboxDefaults(Context context, Configuration config) {
        super(context, config);
    }

}
