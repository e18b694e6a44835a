/*
 * Supplies every queryable index entry type from the server configuration's factory to the
 * EntryTypeFilters loop. It adds no attributes of its own.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;

public final class EntryTypeFiltersAll extends EntryTypeFilters {
    public EntryTypeFiltersAll(Configuration config) {
        super(config);
    }

    @Override
    protected final List<IndexEntryType> getIndexEntryTypes(Scope scope) {
        return ServerConfiguration.getInstance().getIndexEntryTypeFactory().getQueryableTypesAll();
    }
}
