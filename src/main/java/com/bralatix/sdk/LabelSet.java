/*
 * Holds a set of labels and hands them out as iterators, optionally sorted by a SortOrder and
 * filtered to normal labels, system labels, a local-name pattern, a bucket, a project and short
 * name, or any predicate. The default methods choose a sort order and send each query to the
 * abstract getAll, getNormal, getSystem or getMatching methods. The single-match and has-match
 * helpers build the same iterator and only check or take its first element. EMPTY answers every
 * query with the shared empty iterator. createInstanceFromCollection copies and sorts the given
 * collection on each query, then wraps it in a FilteringLabelIterator when a filter applies.
 */
package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.CollectionLabelIterator;
import com.bralatix.sdk.iter.FilteringLabelIterator;
import com.bralatix.sdk.iter.HasLabelNameFilter;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.LabelNameProjectFilter;
import com.bralatix.sdk.util.LabelSort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

@Beta
public interface LabelSet {
    /**
     * Supplies the comparator used to order the labels during iteration.
     */
    public static interface SortOrder {
        public Comparator<? super Label> getComparator();
    }
    /**
     * Each constant but NONE wraps a ready-made comparator from LabelSort. NONE carries null,
     * which the collection-backed set reads as "leave the labels in their input order".
     */
    public static enum StandardSortOrder implements SortOrder {
        NAME_ALPHABETICAL_ASCENDING(LabelSort.NAME_ALPHABETICAL_ASCENDING_ORDER)
        ,NAME_ALPHABETICAL_ASCENDING_TODO_DONE_FIRST(LabelSort.NAME_ALPHABETICAL_ASCENDING_TODO_DONE_FIRST_ORDER)
        ,TODO_DONE_FIRST(LabelSort.TODO_DONE_FIRST_ORDER)
        ,DISPLAY_NAME_ALPHABETICAL_ASCENDING(LabelSort.DISPLAY_NAME_ALPHABETICAL_ASCENDING_ORDER)
        // no comparator -- the labels keep their existing order
        ,NONE(null)
        ;
        /**
         * Null only for NONE, so callers of getComparator must handle a null result.
         */
        private final Comparator<? super Label> comp;

        private StandardSortOrder(Comparator<? super Label> comp) {
            this.comp = comp;
        }

        @Override
        public final Comparator<? super Label> getComparator() {
            return this.comp;
        }
    }

    /**
     * Every abstract query returns the empty iterator whatever sort or filter is asked for, so the
     * default methods built on them also find nothing, and both getSingleMatching overloads return
     * null.
     */
    public static final LabelSet EMPTY = new LabelSet() {
        @Override
        public final boolean isEmpty() {
            return true;
        }
        @Override
        public final LabelIterator getAll(LabelSet.SortOrder sortOrder) {
            return LabelIterator.EMPTY_LABEL_ITERATOR;
        }
        @Override
        public final LabelIterator getNormal(LabelSet.SortOrder sortOrder) {
            return LabelIterator.EMPTY_LABEL_ITERATOR;
        }
        @Override
        public final LabelIterator getNormal(LabelSet.SortOrder sortOrder, Pattern pattern) {
            return LabelIterator.EMPTY_LABEL_ITERATOR;
        }
        @Override
        public final LabelIterator getSystem(LabelSet.SortOrder sortOrder) {
            return LabelIterator.EMPTY_LABEL_ITERATOR;
        }
        @Override
        public final LabelIterator getSystem(LabelSet.SortOrder sortOrder, Collection<String> subTypes) {
            return LabelIterator.EMPTY_LABEL_ITERATOR;
        }
        @Override
        public final LabelIterator getMatching(LabelNameBucket bucket, LabelSet.SortOrder sortOrder) {
            return LabelIterator.EMPTY_LABEL_ITERATOR;
        }
    };

    /**
     * Creates an implementation instance that utilizes an in-memory {@link Collection}.
     * For cases where you have data in Java memory, this provides an easy way of packaging it up so that it can be used by other Traction SDK methods conveniently.
     *
     * When using the resulting implementation, the content is a copy of <var>labels</var>.
     * Any ordering provided through a {@link SortOrder} provided is provided upon the copy and not the input.
     *
     * @param context            the context for rule evaluation
     * @param labels             the data
     *
     * @return the implementation
     */
    public static LabelSet createInstanceFromCollection(final Context context, final Collection<? extends Label> labels) {
        // The anonymous set keeps a reference to labels rather than a copy: isEmpty reads the live
        // collection, while each query copies it at call time. An iterator therefore does not see
        // changes made to the collection after it was created.
        return new LabelSet() {
            @Override
            public final boolean isEmpty() {
                return (labels.isEmpty());
            }

            @Override
            public final LabelIterator getAll(SortOrder sortOrder) {
                // A null filter makes getIterator return the plain collection iterator with no
                // filtering wrapper.
                return this.getIterator(sortOrder, null);
            }

            @Override
            public final LabelIterator getNormal(SortOrder sortOrder) {
                return this.getIterator(sortOrder, this.getFilter(LabelName::isNormal));
            }

            @Override
            public final LabelIterator getNormal(SortOrder sortOrder, Pattern pattern) {
                // The normal-label test and the local-name pattern filter are joined through
                // HasLabelNameFilter's plus, and both look only at each label's LabelName.
                return this.getIterator(sortOrder, this.getFilter(LabelName::isNormal, LabelName.createLocalNamePatternFilter(pattern)));
            }

            @Override
            public final LabelIterator getSystem(SortOrder sortOrder) {
                return this.getIterator(sortOrder, this.getFilter(LabelName::isSystem));
            }

            @Override
            public final LabelIterator getSystem(SortOrder sortOrder, Collection<String> systemTypes) {
                return this.getIterator(sortOrder, this.getFilter(LabelName::isSystem, LabelName.getLabelNameSystemTypeFilter(systemTypes)));
            }

            @Override
            public final LabelIterator getMatching(LabelNameBucket bucket, SortOrder sortOrder) {
                // The bucket chooses the base set: a system bucket starts from the sorted system
                // labels, any other from the sorted normal labels. The bucket's own predicate is
                // then applied on top. It is built with the context given to
                // createInstanceFromCollection, and this is that context's only use.
                LabelIterator base;
                if (bucket.isSystem()) {
                    base = this.getSystem(sortOrder);
                } else {
                    base = this.getNormal(sortOrder);
                }
                return new FilteringLabelIterator(base, bucket.asLabelPredicate(context));
            }

            private final LabelIterator getIterator(SortOrder sortOrder, Predicate<? super Label> filter) {
                // Each call builds a fresh sorted copy, so every query costs a full copy plus a
                // sort of the whole collection, even when a filter keeps few labels.
                LabelIterator base = new CollectionLabelIterator(this.getListCopy(sortOrder));
                if (filter == null) {
                    return base;
                } else {
                    return new FilteringLabelIterator(base, filter);
                }
            }

            private final List<Label> getListCopy(SortOrder sortOrder) {
                List<Label> useLabels = new ArrayList<Label>(labels);
                // sortOrder must not be null, or this call throws a NullPointerException; pass
                // StandardSortOrder.NONE to skip sorting. List.sort is stable, so labels the
                // comparator ranks as equal keep their input order.
                Comparator<? super Label> comp = sortOrder.getComparator();
                if (comp != null) {
                    useLabels.sort(comp);
                }
                return useLabels;
            }

            // Adapts a test on label names into a test on labels, so filters here never inspect
            // anything but getLabelName.
            private final Predicate<Label> getFilter(Predicate<LabelName> labelNameFilter) {
                return HasLabelNameFilter.createInstanceForLabels(labelNameFilter);
            }

            private final Predicate<Label> getFilter(Predicate<LabelName> first, Predicate<LabelName> second) {
                return HasLabelNameFilter.createInstanceForLabels(first).plus(second);
            }
        };
    }

    public boolean isEmpty();

    public default LabelIterator getAll() {
        return this.getAll(StandardSortOrder.NONE);
    }

    public LabelIterator getAll(SortOrder sortOrder);

    public default LabelIterator getNormal() {
        return this.getNormal(StandardSortOrder.NAME_ALPHABETICAL_ASCENDING_TODO_DONE_FIRST);
    }

    public LabelIterator getNormal(SortOrder sortOrder);

    public LabelIterator getNormal(SortOrder sortOrder, Pattern pattern);

    public default LabelIterator getSystem() {
        return this.getSystem(StandardSortOrder.NONE);
    }

    public LabelIterator getSystem(SortOrder sortOrder);

    /**
     * ImmutableSet.of rejects null, so a null subType fails here before any query runs.
     */
    public default LabelIterator getSystem(String subType) {
        return this.getSystem(ImmutableSet.of(subType));
    }

    public default LabelIterator getSystem(Collection<String> subTypes) {
        return this.getSystem(StandardSortOrder.NONE, subTypes);
    }

    public LabelIterator getSystem(SortOrder sortOrder, Collection<String> subTypes);

    public default LabelIterator getMatching(LabelNameBucket bucket) {
        return this.getMatching(bucket, StandardSortOrder.DISPLAY_NAME_ALPHABETICAL_ASCENDING);
    }

    public LabelIterator getMatching(LabelNameBucket bucket, SortOrder sortOrder);

    public default LabelIterator getMatching(Project project, String localName) {
        return this.getMatching(project, localName, StandardSortOrder.DISPLAY_NAME_ALPHABETICAL_ASCENDING);
    }

    /**
     * Searches all labels, normal and system alike, and keeps those whose name belongs to the
     * given project and has the same short name as localName. For example, with two projects each
     * holding a label whose short name is localName, only the one in project is returned.
     */
    public default LabelIterator getMatching(Project project, String localName, LabelSet.SortOrder sort) {
        Predicate<LabelName> forProjectAndName
                = LabelNameProjectFilter.onlyThis(project)
                .and(ln -> ln.isSameShortName(localName));
        return new FilteringLabelIterator(this.getAll(sort), label -> forProjectAndName.test(label.getLabelName()));
    }

    /**
     * Returns the first match in display-name order and ignores any further matches. It returns
     * null when nothing matches, so callers cannot tell "no label" from a missing lookup.
     */
    public default Label getSingleMatching(Project project, String localName) {
        LabelIterator matching = this.getMatching(project, localName);
        if (matching.hasNext()) {
            return matching.next();
        } else {
            return null;
        }
    }

    /**
     * Builds the full matching iterator just to call hasNext; on the collection-backed set this
     * still copies and sorts every label.
     */
    public default boolean hasMatching(Project project, String localName) {
        return this.getMatching(project, localName).hasNext();
    }

    public default LabelIterator getMatching(Predicate<? super Label> matcher) {
        return this.getMatching(matcher, StandardSortOrder.DISPLAY_NAME_ALPHABETICAL_ASCENDING);
    }

    /**
     * Unlike the project/name form, matcher receives the whole Label, so it can test more than the
     * name. It runs over getAll, so normal and system labels both qualify.
     */
    public default LabelIterator getMatching(Predicate<? super Label> matcher, LabelSet.SortOrder sort) {
        return new FilteringLabelIterator(this.getAll(sort), matcher);
    }

    /**
     * Same first-match-or-null rule as the project/name overload, using display-name order.
     */
    public default Label getSingleMatching(Predicate<? super Label> matcher) {
        LabelIterator matching = this.getMatching(matcher);
        if (matching.hasNext()) {
            return matching.next();
        } else {
            return null;
        }
    }

    /**
     * True exactly when getSingleMatching(matcher) would return a label, assuming the set holds no
     * null elements.
     */
    public default boolean hasMatching(Predicate<? super Label> matcher) {
        return this.getMatching(matcher).hasNext();
    }
}
