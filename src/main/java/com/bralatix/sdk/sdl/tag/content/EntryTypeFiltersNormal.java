package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;

/**
 * Iterate through the {@link IndexEntryType QueryableIndexEntryType}
 * instances representing the normal entry types that can be used in
 * filtering queries and within the user interface that displays those queries.
 * <p>
 * Children of this tag can refer to:
 * <ul>
 *    <li>{@link #VAR_FILTER_NAME}</li>
 *    <li>{@link #VAR_FILTER_DISPLAY_NAME}</li>
 *    <li>{@link #VAR_FILTER_ACTIVE}</li>
 *    <li>{@link #VAR_FILTER_VALUE}</li>
 * </ul>
 * 
 * @tractionSDLTagName    entry.type_filters_normal
 * 
 * @canRefer              EntryTypeFilter elements
 * 
 * @hasScopeProvider 
 * 
 * @tractionSDLAttribute      include
 *                            [Optional] Comma-separated list that choose and 
 *                            sort the filters, specified by internal entry type 
 *                            name. For example:
 *                            "system,normal,*,configuration"
 * @tractionSDLAttribute      main
 *                            [Optional] If a filter qualifies for filtering based
 *                            on its index entry type, this flag tells whether the qualification
 *                            is based on the index entry type being checked against the user's
 *                            preferred list of index entry types via their personal preferences,
 *                            or against the corresponding journal request filters -- if any exist.
 *                            A value of <b>true</b> indicates the former and a value of <b>false</b>
 *                            indicates the latter. Defaults to <b>false</b>.
 * @tractionSDLAttribute      include_system
 *                            [Optional] Flag that determines whether or not to
 *                            include the system index entry type to the list of filters.
 * 
 * @see                       IndexEntryType#getTypeFilterDisplayName
 * @see                       EntryTypeFiltersAll
 * @see                       EntryTypeFiltersSystem
 */
public final class EntryTypeFiltersNormal extends EntryTypeFilters {
   /** The attribute name for including the system flag. */
   public static final String ATTR_INCLUDE_SYSTEM = "include_system";
   
   /** @internal */
   public EntryTypeFiltersNormal(Configuration config) {
      super(config);
   }
   
   /** @internal */
   @Override
   protected final List<IndexEntryType> getIndexEntryTypes(Scope scope) {
      // The factory's list is changed in place below, so the returned list must allow adding.
      List<IndexEntryType> normal = ServerConfiguration.getInstance().getIndexEntryTypeFactory().getQueryableTypesNormal();
                                
      // Whether or not to include the System entry type
      boolean bool = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INCLUDE_SYSTEM, scope, null), false);
      // The attribute defaults to false, so the system type is added only when it is asked for.
      if(bool) {
         // The system type is appended at the end and is not checked for an existing copy.
         normal.add(ServerConfiguration.getInstance().getIndexEntryTypeFactory().getIndexEntryType("system"));
      }
      
      return normal;
   }
}
