package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;

/**
 * Iterate through the {@link IndexEntryType QueryableIndexEntryType}
 * instances representing all entry types currently available for querying.
 * 
 * <p>Children of this tag can refer to:</p>
 * <ul>
 *    <li>{@link #VAR_FILTER_NAME}</li>
 *    <li>{@link #VAR_FILTER_DISPLAY_NAME}</li>
 *    <li>{@link #VAR_FILTER_ACTIVE}</li>
 *    <li>{@link #VAR_FILTER_VALUE}</li>
 * </ul>
 * 
 * @tractionSDLTagName    entry.type_filters_all
 * 
 * @canRefer              EntryTypeFilter elements
 * 
 * @hasScopeProvider 
 * 
 * @tractionSDLAttribute      include
 *                            [Optional] Comma-separated list that choose and 
 *                            sort the filters, specified by internal entry type 
 *                            name. For example:
 *                            "system,normal,*, configuration"
 * @tractionSDLAttribute      main
 *                            [Optional] If a filter qualifies for filtering based
 *                            on its index entry type, this flag tells whether the qualification
 *                            is based on the index entry type being checked against the user's
 *                            preferred list of index entry types via their personal preferences,
 *                            or against the corresponding journal request filters -- if any exist.
 *                            A value of <b>true</b> indicates the former and a value of 
 *                            <b>false</b> indicates the latter. Defaults to <b>false</b>.
 * 
 * @see                       IndexEntryType#getTypeFilterDisplayName
 * @see                       EntryTypeFiltersNormal
 * @see                       EntryTypeFiltersSystem
 */
public final class EntryTypeFiltersAll extends EntryTypeFilters {
   /** @internal */
   public EntryTypeFiltersAll(Configuration config) {
      super(config);
   }
   
   /** @internal */
   @Override
   protected final List<IndexEntryType> getIndexEntryTypes(Scope scope) {
      // Every queryable type, normal and system, before any include filtering.
      return ServerConfiguration.getInstance().getIndexEntryTypeFactory().getQueryableTypesAll();
   }
}
