package com.bralatix.sdk.sdl.tag.content;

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
 * Iterates index entry types as filter choices and sets the filter.* variables in scope for each
 * one before its sub-tag content runs.
 */
public abstract class EntryTypeFilters extends ConfiguredElementsTag<IndexEntryType> {
    /**
     * Set in scope.  All of the added sub-tag content will be evaluated for each part of this iteration.  
     * Its value will be loaded from the {@link IndexEntryType#getName()} of the current {@link IndexEntryType}.
     */
    public static final String VAR_FILTER_NAME = "filter.name";
    /**
     * Set in scope.  All of the added sub-tag content will be evaluated for each part of this iteration.  
     * Its value will be a translated display version of the value in {@link #VAR_FILTER_NAME}.
     */
    public static final String VAR_FILTER_DISPLAY_NAME = "filter.displayname";
    /**
     * Set in scope.  All of the added sub-tag content will be evaluated for each part of this iteration.  
     * Its value will be loaded from {@link IndexEntryType#getShortQueryTypeName()} of the current 
     * {@link IndexEntryType}.
     */
    public static final String VAR_FILTER_VALUE = "filter.value";
    /**
     * Set in scope.  All of the added sub-tag content will be evaluated for each part of this iteration.  
     * It can be used to determine if the entry type filter should be marked as included or not. 
     * True if the filter is currently active and false otherwise.  It will be true if
     * the matching IndexEntryType was in the FormParser (or the user's preferred types) or the
     * JournalRequest, depending on {@link #isForMain(Scope)}.
     */
    public static final String VAR_FILTER_ACTIVE = "filter.active";
    /**
     * When set to true the matching is done for the main query in the FormParser.  
     * When set to false (the default) the matching is done in the JournalRequest.
     */
    public static final String ATTR_MAIN = "main";
    
    
    /**
     * Checks whether any of the given type names resolves to the passed in type.
     * @param typeNames The type names to check, may be null.
     * @param type The type to look for.
     * @return True if a match is found, otherwise false.
     */
    public static final boolean hasTypeFilter(Collection<String> typeNames, IndexEntryType type) {
        // A null list counts as no match, so callers can pass an absent preference list straight
        // through.
        if (typeNames == null) {
            return false;
        }
        for (String typeName : typeNames) {
            // Each name is resolved through the factory, so any name that resolves to the same
            // type matches, not only the type's own name.
            IndexEntryType candidateType = ServerConfiguration.getInstance().getIndexEntryTypeFactory().getIndexEntryType(typeName);
            if (type.equals(candidateType)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected final void modifyScopeForElement(Scope scope, IndexEntryType type) {
        scope.setVariable(VAR_FILTER_NAME, type.getName());
        scope.setVariable(VAR_FILTER_DISPLAY_NAME, type.getTypeFilterDisplayName());
        scope.setVariable(VAR_FILTER_VALUE, type.getShortQueryTypeName());
        // The active flag depends on the main attribute: the form parser and user preferences when
        // true, the journal request otherwise.
        scope.setVariable(VAR_FILTER_ACTIVE, isFilterActiveForJournalRequest(scope, type, isForMain(scope)));
   }
    
    protected boolean isForMain(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_MAIN, scope, null), false);
    }

    @Override
    protected boolean getSortByDefault(Scope scope) {
        return false;
    }

    private final boolean isFilterActiveForJournalRequest(Scope scope, IndexEntryType type, boolean main) {
        if (main) {
            // Types requested in the form take precedence over the user's preferred types; when
            // neither exists the filter is inactive.
            Collection<String> entryTypesFromFormParser = scope.getContext().getFormParser().getRequestedEntryTypes();
            if (entryTypesFromFormParser != null) {
                return hasTypeFilter(entryTypesFromFormParser, type);
            }
            Collection<String> userPreferredTypes = scope.getContext().getTractionView().getUserPreferredIndexEntryTypes(); 
            if (userPreferredTypes != null) {
                return hasTypeFilter(userPreferredTypes, type);
            }
            return false;
        } else { 
            return JournalRequestHasEntryTypeFilter.hasEntryTypeFilter(scope.getCurrentJournalRequest(), type.getName());
        }
    }

    @Override
    protected final Iterable<? extends IndexEntryType> getValues(Scope scope, Scope localScope) {
        return getSorted(scope, getFilteredIndexEntryTypes(scope, getIndexEntryTypes(scope)));
    }
    
    /**
     * @return The full list of {@link IndexEntryType} that can match this filter.
     */
    protected abstract List<IndexEntryType> getIndexEntryTypes(Scope scope);
    
    /**
     * Reorders types according to the include attribute. Example: include "b,*,a" over [a,b,c]
     * gives [b,c,a]. A name with no matching type is skipped, and types that were not named stay
     * in the middle.
     */
    private final List<IndexEntryType> getFilteredIndexEntryTypes(Scope scope, List<IndexEntryType> types) {
        String include = getAttributeValue("include", scope, null);
        if (include == null) {
            return types;
        }
        // The names are split into a fresh list, so removing them while iterating never touches
        // the attribute value.
        ArrayList<String> filterNames = new ArrayList<String>();
        NativeTypeConversion.stringToList(include, filterNames);
        /*
         * The named filters before the asterisk go first (in order), then all remaining
         * types, then the named filters after the asterisk.
         */
        Iterator<String> filterNamesIter = filterNames.iterator();
        // Both loops share one iterator, so the second loop resumes right after the asterisk; with
        // no asterisk the second loop runs zero times.
        ArrayList<IndexEntryType> first = new ArrayList<IndexEntryType>();
        while (filterNamesIter.hasNext()) {
            String name = filterNamesIter.next();
            filterNamesIter.remove();
            if ("*".equals(name)) {
                /*
                 * This is the asterisk; everything named after it is added at the end.
                 */
                break;
            }
            findAndAddByName(name, types, first);
        }
        List<IndexEntryType> last = new ArrayList<IndexEntryType>();
        while (filterNamesIter.hasNext()) {
            String name = filterNamesIter.next();
            filterNamesIter.remove();
            findAndAddByName(name, types, last);
        }
        // The types list has already had every named type removed, so no type appears twice in the
        // result.
        ArrayList<IndexEntryType> ret = new ArrayList<IndexEntryType>(first.size() + types.size() + last.size());
        ret.addAll(first);
        ret.addAll(types);
        ret.addAll(last);
        return ret;
    }
    
    /**
     * Moves only the first type with that name from types to addTo, so repeating a name in include
     * adds it just once.
     */
    private static final void findAndAddByName(String name, List<IndexEntryType> types, List<IndexEntryType> addTo) {
        Iterator<IndexEntryType> iter = types.iterator();
        while (iter.hasNext()) {
            IndexEntryType type = iter.next();
            if (type.getName().equals(name)) {
                addTo.add(type);
                iter.remove();
                return;
            }
        }
    }

}
