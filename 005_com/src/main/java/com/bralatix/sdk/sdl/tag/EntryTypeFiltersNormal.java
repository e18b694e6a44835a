/*
 * Feeds the normal queryable index entry types to the EntryTypeFilters loop. When include_system
 * is true, it appends the type named "system".
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;

/**
 * List entry type filters for normal query set.
 *
 */
public final class EntryTypeFiltersNormal extends EntryTypeFilters {
    public EntryTypeFiltersNormal(Configuration config) {
        super(config);
    }

    public static final String ATTR_INCLUDE_SYSTEM = "include_system";
    
    @Override
    protected final List<IndexEntryType> getIndexEntryTypes(Scope scope) {
        List<IndexEntryType> normal = ServerConfiguration.getInstance().getIndexEntryTypeFactory().getQueryableTypesNormal();
        // include_system defaults to false, so the system type is left out unless it is asked for.
        boolean includeSystem = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INCLUDE_SYSTEM, scope, null), false);
        if (includeSystem) {
            // The system type is added after the normal ones, so the include attribute of the base
            // class can still move it.
            normal.add(ServerConfiguration.getInstance().getIndexEntryTypeFactory().getIndexEntryType("system"));
        }
        return normal;
    }
}
