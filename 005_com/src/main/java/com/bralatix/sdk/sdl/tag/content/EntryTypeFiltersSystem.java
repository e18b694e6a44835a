/*
 * Starts from the factory's system queryable entry types and drops the type named "normal" when
 * the include_normal attribute is false.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.util.Iterator;
import java.util.List;

public final class EntryTypeFiltersSystem extends EntryTypeFilters {

    public static final String ATTR_INCLUDE_NORMAL = "include_normal";

    @Override
    protected final List<IndexEntryType> getIndexEntryTypes(Scope scope) {
        List<IndexEntryType> system = ServerConfiguration.getInstance().getIndexEntryTypeFactory().getQueryableTypesSystem();
        // The attribute defaults to true, so the normal type stays unless the attribute says
        // false.
        if (!NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INCLUDE_NORMAL, scope, null), true)) {
            Iterator<IndexEntryType> iter = system.iterator();
            while (iter.hasNext()) {
                // Only the first type named "normal" is removed; the loop stops right after it.
                if ("normal".equals(iter.next().getName())) {
                    iter.remove();
                    break;
                }
            }
        }
        return system;
    }
}
