/*
 * Lists every queryable index entry type from the server's entry type factory as the base set for
 * the inherited type filter iteration.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;

public final class EntryTypeFiltersAll extends EntryTypeFilters {
    @Override
    protected final List<IndexEntryType> getIndexEntryTypes(Scope scope) {
        return ServerConfiguration.getInstance().getIndexEntryTypeFactory().getQueryableTypesAll();
    }
}
