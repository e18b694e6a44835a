/*
 * Holds the settings for one file listing request: a sort order with a directory option or a
 * custom comparator, a paging offset and maximum, a search expression, an in-memory filter and a
 * statistics flag. Setters store values and getters return them, filling in defaults for a null
 * sort order or directory option. The search and filter can be built up step by step, with each
 * new part joined by AND or OR onto what is already stored. copy gives a second request that can
 * be changed without affecting the first, though both start out sharing the same comparator,
 * search and filter objects.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.file.FileSearchExpression;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import java.util.Comparator;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.commons.lang3.ObjectUtils;

/**
 * A basic implementation of {@link FileRequest}.
 */
public final class SimpleFileRequest<F extends File> implements FileRequest<F>
{
    /**
     * Unlike the bare constructor, which leaves sort order and directory option null, this sets
     * newest-modified first with no directory grouping and a maximum of -1, stored as given.
     */
    public static final <F extends File> SimpleFileRequest<F> createDefaultInstance(Context context) {
        SimpleFileRequest<F> fileRequest = new SimpleFileRequest<>(context);
        fileRequest.setSortOrder(SortOrder.MODIFICATION_DATE_DESCENDING, DirectorySortOption.NONE);
        fileRequest.setMaxResults(-1);
        return fileRequest;
    }

    private final Context context;
    private SortOrder sortOrder;
    private DirectorySortOption directoryOption;
    /**
     * Non-null exactly when sortOrder is CUSTOM: setCustomSortOrder sets both, and setSortOrder
     * clears it.
     */
    private Comparator<? super F> customComparator;
    private int offset;
    private int max;
    private FileSearchExpression search;
    private Predicate<? super F> customFilter;
    private boolean collectStatistics;

    public SimpleFileRequest(Context context) {
        this.context = context;
    }

    @Override
    public final Context getContext() {
        return context;
    }

    @Override
    public final SimpleFileRequest<F> copy() {
        // Fields are copied by reference, so the original and the copy share the comparator,
        // search and filter objects, but reassigning a field on one does not affect the other.
        SimpleFileRequest<F> ret = new SimpleFileRequest<>(context);
        ret.sortOrder = sortOrder;
        ret.directoryOption = directoryOption;
        ret.customComparator = customComparator;
        ret.offset = offset;
        ret.max = max;
        ret.search = search;
        ret.customFilter = customFilter;
        ret.collectStatistics = collectStatistics;
        return ret;
    }

    @Override
    public final void setSortOrder(SortOrder sortOrder, DirectorySortOption directoryOption) {
        // CUSTOM needs a comparator, so it is refused here; otherwise sortOrder could be CUSTOM
        // while getCustomComparator returns null.
        if (sortOrder == SortOrder.CUSTOM) {
            throw new IllegalArgumentException(SortOrder.CUSTOM.name());
        }
        this.sortOrder = sortOrder;
        this.customComparator = null;
        this.directoryOption = directoryOption;
    }

    @Override
    public final SortOrder getSortOrder() {
        // A null sort order, from the bare constructor or setSortOrder(null, ...), reads as name
        // ascending.
        return ObjectUtils.defaultIfNull(sortOrder, SortOrder.NAME_ALPHABETICAL_ASCENDING);
    }

    @Override
    public final DirectorySortOption getDirectorySortOption() {
        return ObjectUtils.defaultIfNull(directoryOption, DirectorySortOption.TOGETHER_FIRST);
    }

    @Override
    public final void setCustomSortOrder(Comparator<? super F> customComparator, DirectorySortOption directoryOption) {
        Objects.requireNonNull(customComparator, "custom comparator");
        this.sortOrder = SortOrder.CUSTOM;
        this.customComparator = customComparator;
        this.directoryOption = directoryOption;
    }

    @Override
    public final Comparator<? super F> getCustomComparator() {
        return this.customComparator;
    }

    @Override
    public final void setOffset(int offset) {
        // No range check is made; negative values are stored as given.
        this.offset = offset;
    }

    @Override
    public final int getOffset() {
        return offset;
    }

    @Override
    public final void setMaxResults(int max) {
        this.max = max;
    }

    @Override
    public final int getMaxResults() {
        return max;
    }

    @Override
    public void setSearch(FileSearchExpression search) {
        this.search = search;
    }

    @Override
    public final void addConjunctionOrSetSearch(FileSearchExpression search) {
        // With nothing stored, the argument is stored as is, even if it is null; with an
        // expression already stored, a null argument leaves it unchanged, and otherwise a then b
        // gives a.and(b).
        if (this.search == null) {
            setSearch(search);
        } else if (search != null) {
            setSearch(this.search.and(search));
        }
    }

    @Override
    public final void addDisjunctionOrSetSearch(FileSearchExpression search) {
        // Same null handling as the conjunction form, but the expressions are joined with or.
        if (this.search == null) {
            setSearch(search);
        } else if (search != null) {
            setSearch(this.search.or(search));
        }
    }

    @Override
    public final FileSearchExpression getSearch() {
        return search;
    }

    @Override
    public final void setCustomFilter(Predicate<? super F> matchIfTrue) {
        this.customFilter = matchIfTrue;
    }

    @Override
    public final void addConjunctionOrSetCustomFilter(Predicate<? super F> matchIfTrue) {
        // Same null handling as addConjunctionOrSetSearch, with the predicates joined by
        // PredicatesUtil.and.
        if (this.customFilter == null) {
            setCustomFilter(matchIfTrue);
        } else if (matchIfTrue != null) {
            this.customFilter = PredicatesUtil.and(this.customFilter, matchIfTrue);
        }
    }

    @Override
    public final void addDisjunctionOrSetCustomFilter(Predicate<? super F> matchIfTrue) {
        if (this.customFilter == null) {
            setCustomFilter(matchIfTrue);
        } else if (matchIfTrue != null) {
            this.customFilter = PredicatesUtil.or(this.customFilter, matchIfTrue);
        }
    }

    @Override
    public final Predicate<? super F> getCustomFilter() {
        return this.customFilter;
    }

    @Override
    public final void setCollectStatistics(boolean collectStatistics) {
        this.collectStatistics = collectStatistics;
    }

    @Override
    public final boolean collectStatistics() {
        return this.collectStatistics;
    }
}
