/*
 * Starts from the factory's normal queryable entry types and, when the include_system attribute is
 * true, appends the type named "system".
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;

public final class EntryTypeFiltersNormal extends EntryTypeFilters {

    public static final String ATTR_INCLUDE_SYSTEM = "include_system";

    @Override
    protected final List<IndexEntryType> getIndexEntryTypes(Scope scope) {
        List<IndexEntryType> normal = ServerConfiguration.getInstance().getIndexEntryTypeFactory().getQueryableTypesNormal();
        // The attribute defaults to false, so when it is missing the system type is left out.
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INCLUDE_SYSTEM, scope, null), false)) {
            normal.add(ServerConfiguration.getInstance().getIndexEntryTypeFactory().getIndexEntryType("system"));
        }
        return normal;
    }
}
