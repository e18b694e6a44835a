/*
 * Replaces References' source selection with a simpler one: all of the current entry's references
 * in the direction taken from the tag attribute, optionally narrowed by an include or an exclude
 * list of reference types. Both lists are parsed by ReferencesByType into a set, and the set is
 * wrapped in a type filter or its negation around the unfiltered iterator. The configured type id,
 * verb and direction and the scope iterator variables are not read here.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.iter.FilteringReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.Scope;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Iterates over a entry's references filtered by "include" or "exclude" attribute.
 * If no filter is given it returns all references in the requested direction.
 */
public class ReferencesAll extends References
{
    /** Attribute to include only the listed reference types */
    public static final String ATTR_INCLUDE = "include";

    /** Attribute to exclude the listed reference types */
    public static final String ATTR_EXCLUDE = "exclude";

    public ReferencesAll(Configuration config)
    {
        super(config);
    }

    /**
     * Null is refused up front, so the filter never holds a null set.
     */
    public static final Predicate<Reference> getIncludeOnlyTypesFilter(Set<ReferenceType> includeOnlyTypes)
    {
        Objects.requireNonNull(includeOnlyTypes, "ReferenceType set");
        return new ReferenceTypeFilter(includeOnlyTypes);
    }

    public static final Predicate<Reference> getExcludeTypesFilter(Set<ReferenceType> excludeTypes)
    {
        // Negates the include filter, so an empty set excludes nothing and every reference passes.
        return getIncludeOnlyTypesFilter(excludeTypes).negate();
    }

    @Override
    protected final ReferenceIterator getReferenceIterator(Scope scope)
    {
        Entry entry = scope.getCurrentEntry();
        if (entry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }

        // Direction comes from the attribute only; a direction fixed by configuration is not
        // applied in this subclass.
        ReferenceIterator allRefs = entry.getReferences().getAllReferences(getDirectionFromAttribute(this, scope));

        String includeStr = getAttributeValue(ATTR_INCLUDE, scope);
        // When both attributes are given, include wins and exclude is never read.
        if (includeStr != null)
        {
            Set<ReferenceType> includeTypes = new HashSet<>();

            // Adds the types parsed from the comma-separated attribute text to includeTypes,
            // resolving labels within the entry's project.
            ReferencesByType.parseReferenceTypes(
                    scope.getContext().getRapidSelector(),
                    entry.getTractionId().getProject(),
                    includeStr,
                    includeTypes);

            // An empty include set keeps the tag valid but the filter then rejects every
            // reference, hence only an informational log.
            if (includeTypes.isEmpty())
            {
                logInfo(scope, new ConfigurationException("Empty include set"), "This tag won't match any References");
            }

            return new FilteringReferenceIterator(allRefs, getIncludeOnlyTypesFilter(includeTypes));
        }

        String excludeStr = getAttributeValue(ATTR_EXCLUDE, scope);

        if (excludeStr != null)
        {
            Set<ReferenceType> excludeTypes = new HashSet<>();

            ReferencesByType.parseReferenceTypes(
                    scope.getContext().getRapidSelector(),
                    entry.getTractionId().getProject(),
                    excludeStr,
                    excludeTypes);

            // An empty exclude set lets every reference through; this is logged at info level, not
            // treated as an error.
            if (excludeTypes.isEmpty())
            {
                logInfo(scope, new ConfigurationException("Empty exclude set"), "This tag will match all References");
            }

            return new FilteringReferenceIterator(allRefs, getExcludeTypesFilter(excludeTypes));
        }

        // No filter given
        return allRefs;
    }
}
