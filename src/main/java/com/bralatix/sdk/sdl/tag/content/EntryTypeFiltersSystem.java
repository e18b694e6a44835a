package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.util.Iterator;
import java.util.List;

/**
 * Iterate through the {@link IndexEntryType QueryableIndexEntryType}
 * instances representing system entry types that can be used in filtering
 * queries.
 * <p>
 * Children of this tag can refer to: 
 * </p>
 * <ul>
 *    <li>{@link #VAR_FILTER_NAME}</li>
 *    <li>{@link #VAR_FILTER_DISPLAY_NAME}</li>
 *    <li>{@link #VAR_FILTER_ACTIVE}</li>
 *    <li>{@link #VAR_FILTER_VALUE}</li>
 * </ul>
 * 
 * @tractionSDLTagName    entry.type_filters_system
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
 *                            A value of <b>true</b> indicates the former and a value of <b>false</b>
 *                            indicates the latter. Defaults to <b>false</b>.
 * @tractionSDLAttribute      include_normal
 *                            [Optional] If this flag is not set to false the System entries
 *                            will also contain the normal queryable entry type in the filters.
 * 
 * @see                       IndexEntryType#getTypeFilterDisplayName
 * @see                       EntryTypeFiltersAll
 * @see                       EntryTypeFiltersNormal
 */
public final class EntryTypeFiltersSystem extends EntryTypeFilters {
   /** Whether or not to include the Normal entry type */
   public static final String ATTR_INCLUDE_NORMAL = "include_normal";
   
   /** @internal */
   public EntryTypeFiltersSystem(Configuration config) {
      super(config);
   }
   
   /** @tractionSDLAttribute     include_normal See Javadoc for {@link #ATTR_INCLUDE_NORMAL} */
   @Override
   protected final List<IndexEntryType> getIndexEntryTypes(Scope scope) {
      // The list from the factory may be changed below, so it must allow removing.
      List<IndexEntryType> system = ServerConfiguration.getInstance().getIndexEntryTypeFactory().getQueryableTypesSystem();
                                
      // Whether or not to include the Normal entry type
      boolean bool = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INCLUDE_NORMAL, scope, null), true);
      if(!bool) {
         Iterator<IndexEntryType> iter = system.iterator();
         while(iter.hasNext()) {
            IndexEntryType type = iter.next();
            // Only the first type named "normal" is removed.
            if("normal".equals(type.getName())) {
               iter.remove();
               break;
            }
         }
      }
      
      return system;
   }
}
