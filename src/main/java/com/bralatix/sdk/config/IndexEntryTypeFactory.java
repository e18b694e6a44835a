package com.bralatix.sdk.config;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IndexEntryType;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A factory to manage the list of {@code IndexEntryTypes}.
 * 
 *
 */
public interface IndexEntryTypeFactory
{
    /**
     * Get the index entry type for a specific index entry
     *
     * @param type either the type name or the display name
     * 
     * @return the index entry type
     */
    IndexEntryType getIndexEntryType(String type);

    /**
     * Get the index entry type specified by the query type name.  This will return null for
     * either built-in IETs will null query type names, or when no IET is matched.
     * 
     * @param queryTypeName the query type name
     * @return the IET ar null
     */
    IndexEntryType getIndexEntryTypeByQueryTypeName(String queryTypeName);

    /**
     * Get the list of all index entry types
     *
     * @return all index entry types
     */
    List<IndexEntryType> getIndexEntryTypes();

    /**
     * Get a set of index entry types that were specified by the names given
     */
    default Set<IndexEntryType> getIndexEntryTypes(Collection<String> typeName)
    {
        // Null and empty input both give an empty set, which getEntryPredicate treats as no
        // filter.
        if (CollectionsUtil.isNullOrEmpty(typeName)) {
            return Collections.emptySet();
        }
        
        ImmutableSet.Builder<IndexEntryType> indexEntryTypes = ImmutableSet.builder();
        
        for (String indexEntryTypeName : typeName) {
            // Names that resolve to no type are dropped silently; duplicates collapse in the set.
            IndexEntryType indexEntryType = getIndexEntryType(indexEntryTypeName);
            
            if (indexEntryType != null) {
                indexEntryTypes.add(indexEntryType);
            }
        }
        
        return indexEntryTypes.build();
    }    
    
    /**
     * Get the list of all selectable (visible and enabled) index entry types
     *
     * @return all selectable index entry types
     */
    List<IndexEntryType> getQueryableTypesNormal();

    /**
     * Get the list of all selectable (visible and enabled) system index entry types
     *
     * @return all selectable system index entry types
     */
    List<IndexEntryType> getQueryableTypesSystem();

    /**
     * Get the list of all index entry types (visible and enabled)
     *
     * @return all selectable index entry types
     */
    List<IndexEntryType> getQueryableTypesAll();

    
    /**
     * Get a predicate that will filter entries based on the given index entry type names
     */
    default Predicate<Entry> getEntryPredicate(Collection<String> indexEntryTypeNames)
    {
        Set<IndexEntryType> indexEntryTypes = getIndexEntryTypes(indexEntryTypeNames);
        
        if (indexEntryTypes.isEmpty()) {
            // No recognized types means no restriction: every entry passes, including when all
            // given names were unknown.
            return e -> true;
        }

        return e -> {
            // An entry passes if any one of the selected types claims it.
            if (e.isClaimedByAny(indexEntryTypes)) {
                return true;
            }

            return false;
        };
    }

    /**
     * Get the list of valid types option form the string specification. The string is typically specified
     * by the proxy filter input select element
     */
    default Set<? extends IndexEntryType> getValidTypesFromQueryFilterString(String queryFilterStringSpec)
    {
        if (StringUtils.isBlank(queryFilterStringSpec)) {
            return ImmutableSet.of();
        }
        
        // Blank items such as those from "a,,b" are skipped, and names with no matching type are
        // dropped; items are not trimmed.
        return Arrays.stream(queryFilterStringSpec.split(","))
                .filter(StringUtils::isNotBlank)
                .map(this::getIndexEntryTypeByQueryTypeName)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }
    

    /**
     * Tell if this is a built-in type
     */
    boolean isBuiltIn(IndexEntryType indexEntryType);
}
