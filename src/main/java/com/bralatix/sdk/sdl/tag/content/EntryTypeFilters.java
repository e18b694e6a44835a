package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.config.tag.ConfiguredElementsTag;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.JournalRequestHasEntryTypeFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Iterate through a list of {@link IndexEntryType filters} based on logic implemented in sub-classes. 
 * 
 * <p>Common properties of this tag: </p>
 * <ul>
 *    <li>{@link #VAR_FILTER_NAME}</li>
 *    <li>{@link #VAR_FILTER_DISPLAY_NAME}</li>
 *    <li>{@link #VAR_FILTER_ACTIVE}</li>
 *    <li>{@link #VAR_FILTER_VALUE}</li>
 * </ul>
 * 
 * @tractionSDLTagName    entry.type_filters* [Not a real tag]
 * 
 * @canRefer              
 * 
 * @hasScopeProvider
 * 
 * @tractionSDLAttribute      main
 *                            [Optional] If a filter qualifies for filtering
 *                            based on its index entry type, this flag tells
 *                            whether the qualification is based on the index
 *                            entry type being checked against the user's
 *                            preferred list of index entry types via their
 *                            personal preferences, or against the corresponding
 *                            journal request filters -- if any exist.
 *                            A value of <b>true</b> indicates the former and a
 *                            value of <b>false</b> indicates the latter.
 *                            Defaults to <b>false</b>.
 * @tractionSDLAttribute      sort
 *                            [Optional] Whether to sort the filters based
 *                            on their custom display names.
 */
public abstract class EntryTypeFilters extends ConfiguredElementsTag<IndexEntryType> {
   
   public static final String VAR_FILTER_NAME = "filter.name";
   public static final String VAR_FILTER_DISPLAY_NAME = "filter.displayname";
   public static final String VAR_FILTER_VALUE = "filter.value";
   public static final String VAR_FILTER_ACTIVE = "filter.active";
   
   public static final String ATTR_MAIN = "main";
   
   /** Checks whether an {@link IndexEntryType} is contained within a given {@link Collection}
    *  of {@link String} names.
    *  
    * @param typeNames
    * @param type
    * @return
    */
   public static final boolean hasTypeFilter(Collection<String> typeNames, IndexEntryType type) {
      // A null name collection means no filter matches.
      if(typeNames == null) {
         return false;
      }
      
      for(String typeName : typeNames) {
         // Each name goes through the index entry type factory, and the match is by type equality,
         // not by name.
         IndexEntryType candidateType = ServerConfiguration.getInstance().getIndexEntryTypeFactory().getIndexEntryType(typeName);
         if(type.equals(candidateType)) {
            return true;
         }
      }
      
      return false;
   }
   
   /** @internal */
   public EntryTypeFilters(Configuration config) {
      super(config);
   }
   
   /**
    * Sets the filter scope variables for the given index entry type.
    * @tractionSDLVariable       filter.name
    * @tractionSDLVariable       filter.displayname
    * @tractionSDLVariable       filter.value
    * @tractionSDLVariable       filter.active
    */
   @Override
   protected final void modifyScopeForElement(Scope scope, IndexEntryType type) {
      scope.setVariable(VAR_FILTER_NAME, type.getName());
      scope.setVariable(VAR_FILTER_DISPLAY_NAME, type.getTypeFilterDisplayName());
      scope.setVariable(VAR_FILTER_VALUE, type.getShortQueryTypeName());
      // The active flag is set for each filter as it is iterated, using the main attribute from
      // the same scope.
      scope.setVariable(VAR_FILTER_ACTIVE, isFilterActiveForJournalRequest(scope, type, isForMain(scope)));
   }
   
   /** @tractionSDLAttribute     main see the ATTR_MAIN Javadoc */
   protected boolean isForMain(Scope scope) {
      String attrVal = getAttributeValue(ATTR_MAIN, scope, null);
      // A missing or unparseable value falls back to false.
      return NativeTypeConversion.stringToBoolean(attrVal, false);
   }
   
   /** @internal */
   @Override
   protected boolean getSortByDefault(Scope scope) {
      // Filters are not sorted unless sort is requested, so the include order is kept by default.
      return false;
   }
   
   /**
    * Whether the filter for the given type is active: for main, based on the
    * requested entry types or else the user's preferred types; otherwise based
    * on the current journal request.
    */
   private final boolean isFilterActiveForJournalRequest(Scope scope, IndexEntryType type, boolean main) {
      if(main) {
         // Entry types requested in the form take precedence over the user's preferences, even
         // when that list matches nothing.
         Collection<String> entryTypesFromFormParser = scope.getContext().getFormParser().getRequestedEntryTypes();
         if(entryTypesFromFormParser != null) {
            return hasTypeFilter(entryTypesFromFormParser, type);
         } else {
            Collection<String> userPreferredTypes = scope.getContext().getTractionView().getUserPreferredIndexEntryTypes();
            if(userPreferredTypes != null) {
               return hasTypeFilter(userPreferredTypes, type);
            } else {
               return false;
            }
         }
         
      } else {
         // When not main, only the current journal request decides whether the filter is active.
         return JournalRequestHasEntryTypeFilter.hasEntryTypeFilter(scope.getCurrentJournalRequest(), type.getName());
      }
   }
   
   /** @internal */
   @Override
   protected final Iterable<? extends IndexEntryType> getValues(Scope scope, Scope localScope) {
      // Get all the types and apply any filtering or sorting if necessary
      return getSorted(scope, getFilteredIndexEntryTypes(scope, getIndexEntryTypes(scope)));
   }

   /**
    * Get a list of IndexEntryType values to iterate over. This method must not return null.
    * @param scope the current scope
    * @return list of IndexEntryTypes
    */
   protected abstract List<IndexEntryType> getIndexEntryTypes(Scope scope);
   
   /** Filter the given list of types based on {@code <include>} */
   private final List<IndexEntryType> getFilteredIndexEntryTypes(Scope scope, List<IndexEntryType> types) {
      // get the <include> attribute.
      String include = getAttributeValue("include", scope, null);
      
      if(include == null) {
         // Without include, the types pass through in the order the subclass gave.
         return types;
      }
      
      // names before "*" go first, names after it go last,
      // and the remaining types stay in the middle.
      ArrayList<String> filterNames = new ArrayList<String>();
      // For example include="system,*,normal" puts system first, all other types in between, and
      // normal last.
      NativeTypeConversion.stringToList(include, filterNames);
      
      // create the list of first types from the included names before "*"
      Iterator<String> filterNamesIter = filterNames.iterator();
      ArrayList<IndexEntryType> first = new ArrayList<IndexEntryType>();
      
      while (filterNamesIter.hasNext()) {
         String name = filterNamesIter.next();
         // Removing each consumed name lets the second loop continue right after the "*".
         filterNamesIter.remove();
         
         if("*".equals(name)) {
            // Without a "*", every name goes into the first list and the last list stays empty.
            break;
         }
         
         // Names that match no type are skipped; a name repeated later finds nothing, since its
         // type has already been removed.
         findAndAddByName(name, types, first);
      }
      
      // create the list of last types from the included names after "*"
      List<IndexEntryType> last = new ArrayList<IndexEntryType>();
      
      while (filterNamesIter.hasNext()) {
         String name = filterNamesIter.next();
         filterNamesIter.remove();
         findAndAddByName(name, types, last);
      }
      
      // create a new list that has the first values, then the remaining
      // values, then the last values.
      ArrayList<IndexEntryType> ret = new ArrayList<IndexEntryType>(first.size() + types.size() +last.size() );
      ret.addAll(first);
      // Types still left in the list after both loops are the ones in between.
      ret.addAll(types);
      ret.addAll(last);
      return ret;
   }
   
   private final static void findAndAddByName(String name, 
                                              List<IndexEntryType> types, 
                                              List<IndexEntryType> addTo) 
   {
      Iterator<IndexEntryType> iter = types.iterator();
      while(iter.hasNext()) {
         IndexEntryType type = iter.next();
         // Matching is exact and case sensitive on the internal name, and only the first match is
         // moved.
         if(type.getName().equals(name)) {
            addTo.add(type);
            // also remove the value
            iter.remove();
            break;
         }
      }
   }
}
