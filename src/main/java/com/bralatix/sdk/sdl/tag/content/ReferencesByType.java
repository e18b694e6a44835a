/*
 * Loops over the reference types of the scoped entry, skipping types that have no references in
 * the chosen direction, and evaluates the children once per type. Types come from
 * getReferenceTypes: an include list, or the grid's or URL's types, optionally filtered by an
 * exclude list. fillNextIterData finds the next non-empty type, and the main loop always looks one
 * type ahead so LoopTag can tell whether the current pass is the last. The static helpers are also
 * used by ProxyReferencesByType and ReferencesByTypeEntries.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.ReferenceGrid;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Requires an {@link Entry} in scope.
 */

public class ReferencesByType extends LoopTag
{
    /**
     * Attribute names read by this tag and by the other tags that share its static helpers.
     */
    public static final String ATTR_TYPES = "types";
    public static final String ATTR_SIGNIFICANT = "significant";
    public static final String ATTR_INCLUDE = "include";
    public static final String ATTR_EXCLUDE = "exclude";
    
    /**
     * Value of the types attribute that takes the base types from the context URL instead of from
     * the entry's reference grid.
     */
    public static final String TYPES_ALL = "all";
    public static final String TYPES_URL = "url";

    /**
     * Scope variables set for each pass by modifyScopeForReferenceType; the count is stored as a
     * string.
     */
    public static final String VAR_REFERENCES_URL = "references.url";
    public static final String VAR_REFERENCES_TYPE = "references.type";
    public static final String VAR_REFERENCES_COUNT = "references.count";

    public ReferencesByType(Configuration config)
    {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        int loopcounter = 0;
        // Child scope shared by every pass; each pass overwrites the values of the pass before.
        Scope s = scope.create(this);
        Entry currentEntry = scope.getCurrentEntry();

        if (currentEntry != null) {
            TractionId currentEntryId = currentEntry.getTractionId();
            ReferenceGrid grid = currentEntry.getReferences().getReferenceGrid();
            List<? extends ReferenceType> types = getReferenceTypes(this, scope, currentEntryId, grid);
            int direction = ConfigurableReferencesTag.getDirectionFromAttribute(this, scope);
            int max = getMaxAttribute(scope);
            // Skip is counted in non-empty, significant types. Skipped types don't increase
            // loopcounter, so they count toward neither max nor the none check.
            int skip = getSkipAttribute(scope);
            boolean significantOnly = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SIGNIFICANT, scope),
                                                                            false);
            TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();
            // Null here means no type has any references, so the loop body never runs and only
            // "none" is printed.
            IterData curdata = fillNextIterData(types, grid, direction, null, significantOnly);
            
            while (curdata != null) {
                // The next type is looked up before the current one is handled, so
                // shouldContinueLoop can be told whether another pass follows.
                IterData nextdata = fillNextIterData(types, grid, direction, curdata, significantOnly);
                
                if (skip-- > 0) {
                    // skip setting up data for the iteration
                } else if (shouldContinueLoop(loopcounter++, nextdata != null, s, max)) {
                    ReferenceType curtype = types.get(curdata.i);
                    ReferenceIterator references = curdata.iter;
                    int curcount = curdata.getCount();
                    
                    modifyScopeForReferenceType(s, curtype, direction, currentEntryId, urlgen, curcount);
                    // The references are stored under a variable name derived from the entry's id,
                    // not as the current reference iterator.
                    s.setVariable(ConfigurableReferencesTag.getReferencesVariableName(currentEntryId), references);
                    evalChildren(s, out);
                } else {
                    // don't continue; breaks out of loop
                    break;
                }

                curdata = nextdata;
            }
        }
        
        // Receives the number of passes started, not counting skipped ones.
        evalNones(loopcounter, s, out);
    }

    /**
     * Puts the type in scope as the current ReferenceType and sets the URL, name and count
     * variables for one pass of a by-type loop.
     */
    public static final void modifyScopeForReferenceType(Scope scope, ReferenceType type, int direction, TractionId currentEntryId,
                                    TractionUrlGenerator urlgen, int refCount)
    {
        scope.setCurrent(ReferenceType.class, type);
        scope.setVariable(VAR_REFERENCES_URL, urlgen.showReferences(currentEntryId, type));
        // direction 1 is incoming: use the passive name, otherwise the active name
        scope.setVariable(VAR_REFERENCES_TYPE, direction == 1 ? type.getPassiveName() : type.getActiveName());
        // Passed in by the caller, which lets ReferencesByType reuse its cached count and
        // ProxyReferencesByType pass the size of its pooled list.
        scope.setVariable(VAR_REFERENCES_COUNT, String.valueOf(refCount));
    }

    /**
     * @return the ReferenceTypes to iterate over. When an include list is given, only its valid types are returned;
     * otherwise the base types are used, filtered by the exclude list if one is given.
     */
    public static final List<? extends ReferenceType> getReferenceTypes(Tag tag, Scope scope, TractionId currentEntryId,
                                                            ReferenceGrid grid)
    {
        // Trimmed first, so a blank include attribute counts as absent.
        String include = tag.getAttributeValueTrimmedOrNull(ATTR_INCLUDE, scope);
        
        if (include != null)
        {
            return getReferenceTypesFromInclude(scope, currentEntryId, include);
        }
        
        List<? extends ReferenceType> baseTypes;
        
        // The URL's types are copied into a new ArrayList before any filtering takes place.
        if (TYPES_URL.equals(tag.getAttributeValue(ATTR_TYPES, scope)))
        {
            baseTypes = new ArrayList<>(scope.getContext().getUrl().getReferenceTypes());
        }
        else
        {
            baseTypes = grid.getTypes();
        }
        
        String exclude = tag.getAttributeValueTrimmedOrNull(ATTR_EXCLUDE, scope);
        if (exclude != null)
        {
            return getFilteredReferenceTypes(scope, currentEntryId, 
                        baseTypes, exclude);
        }
        else
        {
            return baseTypes;
        }
    }
    
    /**
     * @return the result of {@link NativeTypeConversion#string2list(String)} on the include list
     * with missing types filtered out.
     */
    public static final List<? extends ReferenceType> getReferenceTypesFromInclude(Scope scope, TractionId currentEntryId,
                                                            String include)
    {
        // Keeps the order of the include list and any duplicates in it; names that are invalid or
        // unknown are dropped with a log message.
        ArrayList<ReferenceType> includeList = new ArrayList<>();
        
        parseReferenceTypes(scope.getContext().getRapidSelector(), currentEntryId.getProject(), 
                            include, includeList);
        Debug.sdltag.println("ReferencesByType reference types after include list: ", includeList);
        
        return includeList;
    }

    public static final List<? extends ReferenceType> getFilteredReferenceTypes(Scope scope, TractionId currentEntryId,
                                                                    List<? extends ReferenceType> baseTypes,
                                                                    String excludeTypesSpec)
    {
        // A null base list becomes an empty immutable list.
        if (baseTypes == null)
        {
            return ImmutableList.of();
        }
        
        // A HashSet, so excluding a type depends on ReferenceType's equals and hashCode.
        Set<ReferenceType> excludeTypes = new HashSet<>();
        
        parseReferenceTypes(scope.getContext().getRapidSelector(), currentEntryId.getProject(), 
                excludeTypesSpec, 
                excludeTypes);

        // If no exclude name parsed to a valid type, the base list is returned as it is.
        if (excludeTypes.isEmpty())
        {
            return baseTypes;
        }
        else
        {
            // Keeps the base order; Stream.toList gives an unmodifiable list.
            List<? extends ReferenceType> filtered
                = baseTypes.stream()
                        .filter(type -> !excludeTypes.contains(type))
                        .toList();
            Debug.sdltag.println("ReferencesByType reference types after exclude list: ", filtered);
            return filtered;
        }
    }

    /**
     * Splits typeSpec with NativeTypeConversion.string2list and resolves each name in the given
     * project. Valid types are appended to the list, while other names are only logged, so an
     * unknown name never raises an exception.
     */
    public static final void parseReferenceTypes(RapidSelector rs, Project currentProject, 
                                        String typeSpec, Collection<ReferenceType> list)
    {
        ArrayList<String> specs = new ArrayList<>();
        NativeTypeConversion.string2list(typeSpec, specs);
        
        for (String cur : specs)
        {
            try
            {
                ReferenceType type = rs.parseReferenceType(cur, currentProject);
                if (type != null && type.isValid())
                {
                    list.add(type);
                }
                else
                {
                    // Reached when the selector returns null or a type that reports itself
                    // invalid.
                    Debug.logWarning("ReferencesByType: No such type " + cur);
                }
            }
            catch (UnrecognizedLabelException e)
            {
                Debug.sdl.println("ReferencesByType: " + "type " + cur + " could not be found (" + e + ")");
            }
        }
    }

    /**
     * @return true if the given reference type has any of the significant type bits set.
     */
    public static final boolean isSignificant(ReferenceType type)
    {
        // The test passes when the type's bit value shares any bit with the mask. Value 1 gives 1
        // & 0x21e9 = 1, so it counts, while value 2 gives 0, so it doesn't.
        return (type.getType() & 0x21e9) != 0;
    }
    
    /**
     * Pairs an index into the types list with that type's reference iterator, so fillNextIterData
     * can resume from index i + 1.
     */
    private static final class IterData
    {
        public int i;
        public ReferenceIterator iter;
        /**
         * -1 marks a size that has not been read yet; 0 is a valid count.
         */
        private int curcount = -1;
        
        public IterData(int i, ReferenceIterator iter)
        {
            this.iter = iter;
            this.i = i;
        }

        public final boolean isEmpty()
        {
            return getCount() == 0;
        }

        /**
         * @return the reference iterator size, remembered locally in {@link #curcount}
         */
        public final int getCount()
        {
            if (curcount == -1)
            {
                // Iterator size is read once and then reused by isEmpty and by the loop's
                // references.count.
                curcount = iter.size();
            }
            
            return curcount;
        }
    }
    
    /**
     * Scans types from the index after prev, or from 0 when prev is null, and returns the first
     * one that passes the significance filter and has at least one reference. For types [A, B, C]
     * with B empty, the calls return A at 0, then C at 2, then null.
     */
    private static final IterData fillNextIterData(List<? extends ReferenceType> types, ReferenceGrid grid, int direction, IterData prev, boolean significantOnly)
    {
        IterData ret = null;
        int start = prev == null ? 0 : prev.i + 1;
        int sz = types.size();
        
        // The loop stops as soon as ret is non-null; a null result means the list is exhausted.
        for (int i=start;i < sz && ret == null;i++) {
            if (significantOnly && !isSignificant(types.get(i)))
            {
                continue;
            }
            
            ret = new IterData(i, grid.getReferences(types.get(i), direction));

            if (ret.isEmpty())
            {
                // An empty type is discarded and the scan goes on with the next index.
                ret = null;
            }
        }
        
        return ret;
    }
}
