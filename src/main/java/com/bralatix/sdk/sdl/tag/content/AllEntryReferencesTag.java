/*
 * Builds the reference iterator for the current entry, optionally narrowed by reference type.
 * getReferenceIterator fetches every reference in the direction read from the tag's attribute,
 * then wraps it in a type filter built from the include or exclude attribute. The two static
 * factories build those filters, and the exclude filter is the include filter negated. The
 * entry-level base class calls getReferenceIterator only when no scope variable already supplies
 * an iterator.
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

public class AllEntryReferencesTag extends ConfigurableEntryReferencesTag {

    /**
     * @param includeOnlyTypes
     *            non-null set.
     * @return Filter that passes References with a reference type in the given
     *         include set.
     * @throws NullPointerException
     *             if the given ReferenceType set is null.
     */
    public static final Predicate<Reference> getIncludeOnlyTypesFilter(
            Set<ReferenceType> includeOnlyTypes) {
        Objects.requireNonNull(includeOnlyTypes, "ReferenceType set");
        return new ReferenceTypeFilter(includeOnlyTypes);
    }

    /**
     * @param excludeTypes
     *            non-null set.
     * @return Filter that passes References with a reference type which is not
     *         in the given exclude set.
     * @throws NullPointerException
     *             if the given ReferenceType set is null.
     */
    public static final Predicate<Reference> getExcludeTypesFilter(Set<ReferenceType> excludeTypes) {
        // Negating the include filter means the same null check on the set applies, and a
        // reference passes exactly when its type is not in the set.
        return getIncludeOnlyTypesFilter(excludeTypes).negate();
    }

    public static final String ATTR_INCLUDE = "include";
    public static final String ATTR_EXCLUDE = "exclude";

    public AllEntryReferencesTag(Configuration config) {
        super(config);
    }

    @Override
    protected final ReferenceIterator getReferenceIterator(Scope scope, Entry entry) {
        ReferenceIterator allRefs = entry.getReferences()
                .getAllReferences(getDirectionFromAttribute(this, scope));

        String includeStr = getAttributeValue(ATTR_INCLUDE, scope);
        // The include attribute is checked first, so when both are given the exclude attribute is
        // never read.
        if (includeStr != null) {
            Set<ReferenceType> includeTypes = new HashSet<>();
            // Fills the given set with the types parsed from the attribute string, resolved
            // against the entry's project.
            ReferencesByType.parseReferenceTypes(scope.getContext().getRapidSelector(),
                    entry.getTractionId().getProject(), includeStr, includeTypes);
            // An empty include set makes the filter reject every reference; this is only logged,
            // and the filtering iterator is still returned.
            if (includeTypes.isEmpty()) {
                logInfo(scope, new ConfigurationException("Empty include set"),
                        "This tag won't match any References");
            }
            return new FilteringReferenceIterator(allRefs, getIncludeOnlyTypesFilter(includeTypes));
        }

        String excludeStr = getAttributeValue(ATTR_EXCLUDE, scope);
        if (excludeStr != null) {
            Set<ReferenceType> excludeTypes = new HashSet<>();
            ReferencesByType.parseReferenceTypes(scope.getContext().getRapidSelector(),
                    entry.getTractionId().getProject(), excludeStr, excludeTypes);
            // With an empty exclude set the negated filter passes every reference, so this matches
            // the unfiltered result.
            if (excludeTypes.isEmpty()) {
                logInfo(scope, new ConfigurationException("Empty exclude set"),
                        "This tag will match all References");
            }
            return new FilteringReferenceIterator(allRefs, getExcludeTypesFilter(excludeTypes));
        }

        // When neither attribute is present, references of all types are returned.
        return allRefs;
    }

}
