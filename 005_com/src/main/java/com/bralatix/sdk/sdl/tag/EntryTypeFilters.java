/*
 * Base for tags that loop over index entry types and expose each one to child tags as filter
 * variables. A subclass supplies the raw type list through getIndexEntryTypes.
 * getConfiguredElements reorders that list by the include attribute and hands it to
 * getSortedIterator, with sorting off by default. For each element, modifyScope sets the type's
 * name, display name and short query value. It also sets whether the type is already filtered in
 * the current journal request, or in the context's default request when main is true.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class EntryTypeFilters extends ConfiguredElements<IndexEntryType> {
    protected EntryTypeFilters(Configuration config) {
        super(config);
    }

    /**
     * Names of the scope variables that modifyScope sets for each element, for use by the tag's
     * children.
     */
    public static final String VAR_FILTER_NAME = "filter.name";
    public static final String VAR_FILTER_DISPLAY_NAME = "filter.displayname";
    public static final String VAR_FILTER_VALUE = "filter.value";
    public static final String VAR_FILTER_ACTIVE = "filter.active";
    // if true then default context is main journal request
    public static final String ATTR_MAIN = "main";

    @Override
    protected final void modifyScope(Scope scope, IndexEntryType type) {
        scope.setVariable(VAR_FILTER_NAME, type.getName());
        scope.setVariable(VAR_FILTER_DISPLAY_NAME, type.getTypeFilterDisplayName());
        scope.setVariable(VAR_FILTER_VALUE, type.getShortQueryTypeName());
        scope.setVariable(VAR_FILTER_ACTIVE, isFilterActiveForJournalRequest(scope, type, isForMain(scope)));
    }

    /**
     * The main attribute defaults to false, so the current journal request is checked unless main
     * is true.
     */
    protected boolean isForMain(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_MAIN, scope, null), false);
    }
    
    @Override
    protected boolean getSortByDefault(Scope scope) {
        return false;
    }

    private final boolean isFilterActiveForJournalRequest(Scope scope, IndexEntryType type, boolean main) {
        CJournalRequest jrequest;
        if (main) {
            jrequest = scope.getContext().getDefaultJournalRequest();
        } else {
            jrequest = scope.getCurrentJournalRequest();
        }
        // Active means the chosen request already carries an entry type filter for this type's
        // name.
        return JournalRequestHasEntryTypeFilter.hasEntryTypeFilter(jrequest, type.getName());
    }
    
    @Override
    protected final Iterator<? extends IndexEntryType> getConfiguredElements(Scope scope) {
        return getSortedIterator(scope, getFilteredIndexEntryTypes(scope, getIndexEntryTypes(scope)));
    }
    
    protected abstract List<IndexEntryType> getIndexEntryTypes(Scope scope);
    
    /**
     * Orders the types by the include attribute: names before "*" come first,
     * names after it come last, the remaining types in between.
     */
    private final List<IndexEntryType> getFilteredIndexEntryTypes(Scope scope, List<IndexEntryType> types) {
        String include = (String) getAttributeValue("include", scope, null);
        // Without an include attribute, the subclass list is returned in its own order.
        if (include == null) {
            return types;
        }

        ArrayList<String> filterNames = new ArrayList<String>();
        NativeTypeConversion.stringToList(include, filterNames);
        Iterator<String> filterNamesIter = filterNames.iterator();
        ArrayList<IndexEntryType> first = new ArrayList<IndexEntryType>();
        while (filterNamesIter.hasNext()) {
            String name = filterNamesIter.next();
            filterNamesIter.remove();
            // Names before "*" are moved to the front. Reaching "*" ends this first part.
            if ("*".equals(name)) {
                break;
            }
            findAndAddByName(name, types, first);
        }
        List<IndexEntryType> last = new ArrayList<IndexEntryType>();
        // Both loops share one iterator, so this loop picks up right after "*". With no "*", it
        // finds nothing left.
        while (filterNamesIter.hasNext()) {
            String name = filterNamesIter.next();
            filterNamesIter.remove();
            findAndAddByName(name, types, last);
        }

        // Example: with types [a, b, c, d] and include names c, *, a, first is [c] and last is
        // [a]. The leftover is [b, d], which gives [c, b, d, a].
        ArrayList<IndexEntryType> ret = new ArrayList<IndexEntryType>(first.size() + types.size() + last.size());
        ret.addAll(first);
        ret.addAll(types);
        ret.addAll(last);
        return ret;
    }

    /**
     * Moves the first type whose name matches exactly from types to addTo, which changes the list
     * passed in. An unknown name is ignored. A name given twice finds nothing the second time,
     * because its type was already removed.
     */
    private final static void findAndAddByName(String name, List<IndexEntryType> types, List<IndexEntryType> addTo) {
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
