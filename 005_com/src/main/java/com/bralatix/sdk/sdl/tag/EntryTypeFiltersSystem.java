/*
 * Feeds the system queryable index entry types to the EntryTypeFilters loop. When include_normal
 * is false, it drops the type named "normal" from that list.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.util.Iterator;
import java.util.List;

/**
 * List entry type filters for system query set.
 *
 */
public final class EntryTypeFiltersSystem extends EntryTypeFilters {
    public EntryTypeFiltersSystem(Configuration config) {
        super(config);
    }

    public static final String ATTR_INCLUDE_NORMAL = "include_normal";
    
    @Override
    protected final List<IndexEntryType> getIndexEntryTypes(Scope scope) {
        List<IndexEntryType> system = ServerConfiguration.getInstance().getIndexEntryTypeFactory().getQueryableTypesSystem();
        // Unlike include_system in the normal variant, this attribute defaults to true. The normal
        // type stays unless include_normal is written as false.
        boolean includeNormal = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INCLUDE_NORMAL, scope, null), true);
        if (!includeNormal) {
            Iterator<IndexEntryType> iter = system.iterator();
            while (iter.hasNext()) {
                // Only the first type named "normal" is removed, because the loop stops after it.
                if ("normal".equals(iter.next().getName())) {
                    iter.remove();
                    break;
                }
            }
        }
        return system;
    }
}
