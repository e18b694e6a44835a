package core.traction.sdk;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import tsi.config.ConfigurationManager;
import tsi.config.IndexEntryTypeFactory_;

/**
 * The intersection of a list of IndexEntryType sets, optionally with a "remainder search" for cases where we can't faithfully represent
 * the exact intersection result as a simple set of types
 */
public final class IndexEntryTypeSetsIntersection {
    /* the wannabe-definitive intersection result as a set of IETs. This will never be null, but may be empty */
    private final ImmutableSet<IndexEntryType> result;

    /*
     * for cases we can't exactly represent as an intersection of type sets alone, this holds a SearchExpression to be evaluated
     * against the superset of all conjoined sets. Null when there is no remainder search
     */
    private final String infixSearchExpression;

    /* qualifies results for overlap of two types somewhere in hierarchy */
    private static enum Overlap {
        YES, // definitely
        NO, // definitely not
        AMBIGUOUS // depends on post-query examination
    };

    /* returned from getEffectiveIntersection */
    private static final class SingleIntersection {
        /* the exact intersection of two sets as one set, or the safe set to keep if the exact one couldn't be determined */
        private final Set<IndexEntryType> intersection;

        /*
         * if the exact intersection couldn't be determined, then the following will provide the set to be represented in the
         * remainder search; otherwise null.
         */
        private final Set<IndexEntryType> asSearch;

        /* ctor when caller found an exact intersection */
        private SingleIntersection(Set<IndexEntryType> successfulIntersection) {
            this.intersection = successfulIntersection;
            this.asSearch = null;
        }

        /* ctor when caller couldn't find a safe intersection */
        private SingleIntersection(Set<IndexEntryType> safeIntersection, Set<IndexEntryType> asSearch) {
            this.intersection = safeIntersection;
            this.asSearch = asSearch;
        }
    }

    /* used by compute() method to construct */
    private static final class Builder {
        private final IndexEntryTypeFactory_ indexTypes;

        /*
         * This starts at null as an optimization relative to initialization to a set of all IndexEntryTypes and then intersecting
         * with those. Essentially, it's the initial version of the Intersection:
         */
        private Set<IndexEntryType> result = null;

        /* The types we can only find in the remainder search */
        private final List<Set<IndexEntryType>> requiredSearchConjunctionSets = new ArrayList<>();

        private Builder(IndexEntryTypeFactory_ indexTypes) {
            this.indexTypes = indexTypes;
        }

        /* build a self from this builder */
        public final IndexEntryTypeSetsIntersection build() {
            return new IndexEntryTypeSetsIntersection(result(), infixSearchExpression());
        }

        /* init the initial result, which should be called only once */
        public final void initResult(Set<IndexEntryType> firstSet) {
            if (result != null) {
                throw new IllegalStateException("Already initialized");
            }
            // The first set is kept as the starting result without being copied; result() copies
            // it into an ImmutableSet only at build time.
            result = firstSet;
        }

        /* return true when the iteration can stop */
        public final boolean isEmpty() {
            // Only valid after initResult, since result is null before that. compute() calls it
            // only after initializing.
            return result.isEmpty();
        }

        /* intersect with this set */
        public final void intersectWith(Set<IndexEntryType> set) {
            // Argument order matters: the result so far is the left set, so on a left-side
            // ambiguity the accumulated result is kept and the new set is deferred.
            SingleIntersection intersection = getEffectiveIntersection(result, set);
            if (intersection.asSearch != null) {
                // Every deferred set becomes one AND-ed term in the remainder search.
                requiredSearchConjunctionSets.add(intersection.asSearch);
            }

            result = intersection.intersection;
        }

        /*
         * return the result for the Builder, empty if it was never initialized
         */
        private final ImmutableSet<IndexEntryType> result() {
            if (result == null) {
                // An empty iterable of sets gives an empty result with no remainder search.
                return ImmutableSet.of();
            } else {
                return ImmutableSet.copyOf(result);
            }
        }

        /*
         * return the infix search expression for the builder
         */
        private final String infixSearchExpression() {
            return getInfixConjunctionTypeSetsSearchExpression(requiredSearchConjunctionSets);
        }

        /*
         * return exact intersection of two sets; or, if none could be found, the set to keep and the set to search for. Not symmetric,
         * so be careful with set order
         */
        private final SingleIntersection getEffectiveIntersection(Set<IndexEntryType> types1, Set<IndexEntryType> types2) {
            // The effective intersection grows through both directional passes and is thrown away
            // if either pass gives up.
            ImmutableSet.Builder<IndexEntryType> effective = ImmutableSet.builder();

            /* first find overlaps of left with right */
            if (!applyEffectiveIntersection(types1, types2, effective)) {
                // Ambiguous overlap going left to right: keep the left set as the current result
                // and send the right set to the remainder search as one x(...) disjunction.
                return new SingleIntersection(types1, types2);
            }
            /* now find overlaps of right with left */
            if (!applyEffectiveIntersection(types2, types1, effective)) {
                // Here the roles are swapped: the right set becomes the result and the left set
                // goes to the remainder search. This is why the method is not symmetric.
                return new SingleIntersection(types2, types1);
            }

            return new SingleIntersection(effective.build());
        }

        /* helper for getEffectiveIntersection */
        private final boolean applyEffectiveIntersection(Set<IndexEntryType> types1, Set<IndexEntryType> types2,
                ImmutableSet.Builder<IndexEntryType> effective) {

            for (IndexEntryType type : types1) {
                /* results for type */
                switch (getOverlap(type, types2)) {
                case YES: {
                    effective.add(type);
                    break;
                }
                case NO: {
                    /* types2 does not overlap this type, ignore this type */
                    break;
                }
                // One ambiguous type is enough to abandon the whole set-level intersection for
                // this pair.
                case AMBIGUOUS: {
                    /*
                     * there may be some kind of overlap, but maybe not; either way, we can't just build a set, so give up early
                     */
                    Debug.logInfo(Debug.explain, type + " cannot be unambiguously determined to have"
                            + " any overlap with any types in " + types2 + ".");
                    return false;
                }
                }
            }
            return true;
        }

        /*
         * return YES or NO when searchType groups can always be unambiguously determined to overlap or not overlap types, respectively.
         * Otherwise return AMBIGUOUS.
         */
        private final Overlap getOverlap(final IndexEntryType searchType, Set<IndexEntryType> requestedTypes) {
            // Checks run from most to least certain. An exact match, a matching normal/system
            // family, or a custom super-type is a sure YES before any ambiguity is considered.
            if (requestedTypes.contains(searchType)) {
                return Overlap.YES;
            }

            final boolean isNormal = isNormal(searchType);
            if (requestedTypes.contains(indexTypes.getNormalType()) && isNormal) {
                return Overlap.YES;
            }
            if (requestedTypes.contains(indexTypes.getSystemType()) && !isNormal) {
                return Overlap.YES;
            }
            if (isSpecialSubTypeOfAny(searchType, requestedTypes)) {
                return Overlap.YES;
            }
            // System (non-normal) types only overlap through the family or super-type checks
            // above, so reaching this line means a definite NO.
            if (!isNormal) {
                return Overlap.NO;
            }

            /* if we get here, we already know searchType is normal, so needs post-query examination */
            final boolean requestedArticle = requestedTypes.contains(indexTypes.getArticleType());
            // An article request can't be split by type alone when the normal type might be stored
            // as an article, so the overlap has to be settled after the query.
            if (requestedArticle && canBeArticle(searchType)) {
                return Overlap.AMBIGUOUS;
            }
            final boolean requestedComment = requestedTypes.contains(indexTypes.getCommentType());
            if (requestedComment && canBeComment(searchType)) {
                return Overlap.AMBIGUOUS;
            }
            // Named, share and received-email requests may or may not cover a normal type, so any
            // of them makes the overlap ambiguous.
            if (requestedTypes.contains(indexTypes.getNamedType()) || requestedTypes.contains(indexTypes.getShareType())
                    || requestedTypes.contains(indexTypes.getReceivedEmailType())) {
                return Overlap.AMBIGUOUS;
            }
            return Overlap.NO;
        }

        /*
         * true if searchType is either a platform-defined normal type, or a site-defined normal family sub-type
         */
        private final boolean isNormal(IndexEntryType searchType) {
            // Of the built-ins, only the normal, article and comment types count as normal; every
            // other built-in counts as system.
            if (indexTypes.isBuiltIn(searchType)) {
                if (searchType == indexTypes.getNormalType() || searchType == indexTypes.getArticleType()
                        || searchType == indexTypes.getCommentType()) {
                    return true;
                }
                return false;
            }
            /*
             * not a built-in, it must be a custom IET
             */
            final String name = searchType.getName();
            final EntryClass entryClass = ConfigurationManager.getEntryClasses().getEntryClass(name);
            // A type with no configured entry class counts as non-normal, which sends getOverlap
            // to a definite NO unless an earlier check matched.
            if (entryClass == null) {
                /* odd IET instance expected to fail at being getName() or getIndexEntryTypeFactory */
                return false;
            }
            if (entryClass.isNormalIndexEntryTypeFamily()) {
                return true;
            }
            return false;
        }

        /*
         * Return true if searchType could be represented by IndexEntryType.Article.
         */
        private final boolean canBeArticle(IndexEntryType searchType) {
            if (indexTypes.isBuiltIn(searchType)) {
                if (searchType == indexTypes.getArticleType()) {
                    return true;
                }
                return false;
            }
            /*
             * not a built-in, it must be a custom IET
             */
            final String name = searchType.getName();
            final EntryClass entryClass = ConfigurationManager.getEntryClasses().getEntryClass(name);
            if (entryClass == null) {
                /* odd IET instance expected to fail getName() getIndexEntryTypeFactory() */
                return false;
            }
            // A custom type can be an article only when its entry class is eligible for the
            // content index entry type.
            if (entryClass.isEligibleForContentIndexEntryType()) {
                return true;
            }
            return false;
        }

        /*
         * Return true if searchType could be represented by IndexEntryType.Comment. searchType: non-null, not a System type, but may be
         * Normal or Named.
         */
        private final boolean canBeComment(IndexEntryType searchType) {
            if (indexTypes.isBuiltIn(searchType)) {
                if (searchType == indexTypes.getCommentType()) {
                    return true;
                }
                return false;
            }
            /*
             * not a built-in, it must be a custom IET
             */
            final String name = searchType.getName();
            final EntryClass entryClass = ConfigurationManager.getEntryClasses().getEntryClass(name);
            if (entryClass == null) {
                /* odd IET instance expected to fail getName() getIndexEntryTypeFactory() */
                return false;
            }
            // For custom types, ignoring moderation is what allows representation as a comment.
            if (entryClass.ignoreModeration()) {
                return true;
            }
            return false;
        }

        /*
         * Return true if searchType is essentially a special EntryClass that was constructed for a super-type of one of requestedTypes
         */
        private final boolean isSpecialSubTypeOfAny(final IndexEntryType searchType, Set<IndexEntryType> requestedTypes) {
            final String name = searchType.getName();
            final EntryClass entryClass = ConfigurationManager.getEntryClasses().getEntryClass(name);
            if (entryClass == null) {
                /* odd IET instance expected to fail at being getName() or getIndexEntryTypeFactory */
                return false;
            }

            final String customType = entryClass.getCustomEntryTypeName();
            // A class whose custom type name is missing, or equal to its own name, has no separate
            // super-type.
            if (customType == null || customType.equals(name)) {
                return false;
            }
            final EntryClass customEntryClass = ConfigurationManager.getEntryClasses().getEntryClass(customType);
            if (customEntryClass == null) {
                /* odd custom type expected to fail at getName() or getIndexEntryTypeFactory(), or search for non-existent type. */
                return false;
            }
            // The super-type is looked up by the entry class name so that the configured
            // IndexEntryType instance is found. This is why compute() needs natively configured
            // instances in its sets.
            final IndexEntryType indexEntrySuperType = indexTypes.getIndexEntryType(customEntryClass.getName());
            if (indexEntrySuperType == null) {
                return false;
            }
            if (requestedTypes.contains(indexEntrySuperType)) {
                return true;
            }
            return false;
        }
    }

    /*
     * return null only for null or empty input
     */
    private static final String getInfixConjunctionTypeSetsSearchExpression(
            Collection<? extends Set<IndexEntryType>> requiredSearchConjunctionSets) {
        // Returning null rather than an empty string is what marks "no remainder search" for
        // getRemainderSearchExpression and toString.
        if (CollectionsUtil.isNullOrEmpty(requiredSearchConjunctionSets)) {
            return null;
        }
        // Each deferred set becomes x(name,...). For example, the sets {A,B} and {C} give "x(A,B)
        // AND x(C)".
        return StringUtil.join(Iterables.transform(requiredSearchConjunctionSets,
                IndexEntryTypeSetsIntersection::getInfixDisjunctionTypeSetSearchExpression), " AND ");
    }

    /* returns an infix expression on a set of types, suitable for a SearchExpression. */
    private static final String getInfixDisjunctionTypeSetSearchExpression(Set<IndexEntryType> types) {
        // Each type is referenced by its configured name, so the names have to be valid within
        // x(...) for the search to parse.
        return "x(" + StringUtil.join(Iterables.transform(types, ConfiguredElement::getName), ',') + ")";
    }

    /**
     * Compute an intersection of the provided Iterable of IndexEntryType Sets. The IET classes within those sets must be the natively
     * configured instances.
     * 
     * @return the IndexEntryTypeSetsIntersection, non-null for non-null sets
     */
    public static final IndexEntryTypeSetsIntersection compute(
            final IndexEntryTypeFactory_ indexTypes,
            final Iterable<? extends Set<IndexEntryType>> sets) {
        // A null indexTypes is not rejected here; it only fails once an overlap check needs it.
        Objects.requireNonNull(sets, "sets");

        final Builder builder = new Builder(indexTypes);
        final Iterator<? extends Set<IndexEntryType>> iter = sets.iterator();
        if (iter.hasNext()) {
            builder.initResult(iter.next());
            // Stops as soon as the result is empty, because intersecting further can't add types
            // back. Sets left unread never reach the remainder search either.
            while (!builder.isEmpty() && iter.hasNext()) {
                builder.intersectWith(iter.next());
            }
        }
        return builder.build();
    }

    /**
     * Compute an empty intersection. For use in tests.
     */
    public static final IndexEntryTypeSetsIntersection createEmptyInstanceForTesting() {
        return createInstanceForTesting(ImmutableSet.of());
    }

    /**
     * Compute an intersection with the single specified Set, but no remainder search. For use in tests.
     */
    public static final IndexEntryTypeSetsIntersection createInstanceForTesting(Set<IndexEntryType> finalIntersection) {
        return new IndexEntryTypeSetsIntersection(ImmutableSet.copyOf(finalIntersection), null);
    }

    /**
     * For use in tests where we want to make sure we had a remainder search.
     */
    public static final IndexEntryTypeSetsIntersection createInstanceForTesting(Set<IndexEntryType> useIntersection,
            Collection<? extends Set<IndexEntryType>> useRemainders) {
        // Null or empty remainders give no remainder search, the same as the single-set factory.
        return new IndexEntryTypeSetsIntersection(ImmutableSet.copyOf(useIntersection), getInfixConjunctionTypeSetsSearchExpression(useRemainders));
    }

    /**
     * For use in tests where we want to make sure we had a remainder search.
     */
    public static final IndexEntryTypeSetsIntersection createInstanceForTesting(Set<IndexEntryType> useIntersection,
            String infixExpression) {
        return new IndexEntryTypeSetsIntersection(ImmutableSet.copyOf(useIntersection), infixExpression);
    }

    private IndexEntryTypeSetsIntersection(ImmutableSet<IndexEntryType> result, String infixSearchExpression) {
        this.result = result;
        this.infixSearchExpression = infixSearchExpression;
    }

    @Override
    public final String toString() {
        // An empty result prints "[Empty]" even when a remainder expression is present.
        if (result.isEmpty()) {
            return "[Empty]";
        }

        /* start with the result */
        StringBuilder ret = new StringBuilder();
        ret.append("Intersection: ");
        ret.append(StringUtil.join(Iterables.transform(result, ConfiguredElement::getName), ','));

        if (infixSearchExpression != null) {
            ret.append("; remainder search: ");
            ret.append(infixSearchExpression);
        }

        return ret.toString();
    }

    @Override
    public final boolean equals(Object aThat) {
        final boolean ret;
        if (aThat instanceof IndexEntryTypeSetsIntersection) {
            /* check for the same result types: */
            final IndexEntryTypeSetsIntersection that = (IndexEntryTypeSetsIntersection) aThat;
            // Two instances are equal only when their result sets and remainder text both match.
            // Expressions that are equivalent but written differently are not equal.
            if (this.result.equals(that.result)
                    && /* same remainder search expression */ Objects.equals(this.infixSearchExpression, that.infixSearchExpression)) {
                ret = true;
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public final int hashCode() {
        // Uses the same two fields as equals, which keeps the hash contract.
        return Objects.hash(this.result, this.infixSearchExpression);
    }

    /** Never null */
    public final Set<IndexEntryType> getResult() {
        return result;
    }

    /**
     * @return The SearchExpression that can be used to find additional IndexEntryType instances that cannot be precisely represented
     *         within the final result (thusly the term remainder). Can be null.
     */
    public final SearchExpression getRemainderSearchExpression(Context context) {
        if (infixSearchExpression == null) {
            return null;
        }
        SearchExpression se = null;
        try {
            // Parses the stored infix text anew on every call. A parse failure is logged and
            // returns null, the same as having no remainder.
            se = context.getSdkFactory().createInfixExpression(infixSearchExpression);
        } catch (final InvalidSearchException e) {
            Debug.logError(e, "Failed to construct SearchExpression for supposedly valid infix search '" + infixSearchExpression + "'");
            return null;
        }

        return se;
    }

    /**
     * @return the final result as a set of type names
     */
    public final Set<String> getResultAsNames() {
        ImmutableSet.Builder<String> ret = ImmutableSet.builder();
        for (IndexEntryType type : result) {
            // Different types with the same name collapse into one entry in the returned set.
            ret.add(type.getName());
        }

        return ret.build();
    }
}
