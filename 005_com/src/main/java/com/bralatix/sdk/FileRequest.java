package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.file.FileSearchExpression;

import java.util.Comparator;
import java.util.function.Predicate;

/**
 * A {@link FileRequest} object represents a search request for a collection of {@link File}s (a {@link Folder}'s
 * contents). The search request typically includes additional parameters such as:
 * - Collecting aggregate statistics on the search results' members
 * - Selecting a sort order for the results (e.g. by the file's name)
 * - Selecting a contiguous range of results to fetch
 * - Providing a filter for {@link File}s (users can write code to filter-out some files)
 * - Searching for {@link File}s by name and contents
 * 
 * @param <F> The file type to search for.
 * @see ReadableFolder
 * @see Folder
 */
@Beta
public interface FileRequest<F extends File>
{

    /**
     * Specifies sort-order for a results collection.
     */
    @Beta
    enum SortOrder
    {
        /**
         * Sort by name in alphabetical order (A-Z).
         */
        NAME_ALPHABETICAL_ASCENDING,
        /**
         * Sort by name in reverse alphabetical order (Z-A).
         */
        NAME_ALPHABETICAL_DESCENDING,
        /**
         * Sort by extension in alphabetical order (A-Z).
         */
        EXTENSION_ALPHABETICAL_ASCENDING,
        /**
         * Sort by extension in reverse alphabetical order (Z-A).
         */
        EXTENSION_ALPHABETICAL_DESCENDING,
        /**
         * Sort by creation date, oldest files first.
         */
        CREATION_DATE_ASCENDING,
        /**
         * Sort by creation date, newest files first.
         */
        CREATION_DATE_DESCENDING,
        /**
         * Sort by modification date, oldest files first.
         */
        MODIFICATION_DATE_ASCENDING,
        /**
         * Sort by modification date, newest files first.
         */
        MODIFICATION_DATE_DESCENDING,
        /**
         * Sort by byte size, smallest files first.
         */
        BYTE_SIZE_ASCENDING,
        /**
         * Sort by byte size, largest files first.
         */
        BYTE_SIZE_DESCENDING,
        /**
         * Sort by owner's display name, beginning with user names in alphabetical order (A-Z).
         */
        OWNER_USER_DISPLAY_NAME_ASCENDING,
        /**
         * Sort by owner's display name, beginning with user names in reverse alphabetical order (Z-A).
         */
        OWNER_USER_DISPLAY_NAME_DESCENDING,
        /**
         * Sort by last modifier's display name, beginning with user names in alphabetical order (A-Z).
         */
        LAST_MODIFIER_USER_DISPLAY_NAME_ASCENDING,
        /**
         * Sort by last modifier's display name, beginning with user names in reverse alphabetical order (Z-A).
         */
        LAST_MODIFIER_USER_DISPLAY_NAME_DESCENDING,
        /**
         * Sort by random order.
         */
        RANDOM,
        /**
         * Indicates that a custom {@link Comparator} should be used to obtain the sort order.
         * 
         * @see FileRequest#setCustomSortOrder(Comparator, DirectorySortOption)
         */
        CUSTOM,
        /**
         * Sort order is not initialized.
         */
        NONE
    }

    /**
     * Specifies how to mix {@link Directory Directories} and {@link File}s in the final results.
     */
    @Beta
    enum DirectorySortOption
    {
        /**
         * The {@link Directory Directories} appear first in the results order.
         */
        TOGETHER_FIRST,
        /**
         * The {@link Directory Directories} appear with the {@link File}s, without any special ordering.
         */
        MIXED_WITH_FILES,
        /**
         * No directory sort option is set.
         */
        NONE
    }

    /**
     * Returns the {@link Context} used to generate the search request.
     * 
     * @return The {@link Context} used to generate the search request.
     */
    Context getContext();

    /**
     * Creates a copy of this {@link FileRequest}, with the same search parameter values.
     * 
     * @return The copied {@link FileRequest}.
     */
    FileRequest<F> copy();

    /**
     * Sets the sort order that will be used to select and order {@link File}s for the search results.
     * 
     * The {@link File}s will be sorted according to the given {@link SortOrder}, and {@link Directory Directories}
     * will be included according to the given {@link DirectorySortOption}.
     * 
     * @param sortOrder An {@link SortOrder} indicating how the {@link File}s' primary sort should be.
     * @param directorySortOption A {@link DirectorySortOption} that indicates whether, and how, the {@link Directory
     *            Directories} should be included in the sorted results.
     */
    void setSortOrder(SortOrder sortOrder, DirectorySortOption directorySortOption);

    /**
     * Sets a custom comparator to use when sorting the search results.
     * 
     * This method will override the existing custom comparator and set the sort order to
     * {@link SortOrder#CUSTOM}
     * Setting a {@link SortOrder} in the future will override the custom comparator and custom sort order.
     * 
     * @param comparator The custom comparator that will be used to sort the file collection search results.
     * @param directorySortOption The {@link DirectorySortOption} that indicates whether, and how, the {@link Directory}
     *            s
     *            should be included in the sorted results.
     */
    void setCustomSortOrder(Comparator<? super F> comparator, DirectorySortOption directorySortOption);

    /**
     * Returns the {@link SortOrder} that is applied to the {@link File}s in the search results.
     * 
     * @return The {@link SortOrder} that is applied to the {@link File}s in the search results.
     */
    SortOrder getSortOrder();

    /**
     * Returns the {@link DirectorySortOption} that indicates how {@link Directory Directories} will be included in the
     * search results.
     * 
     * @return The {@link DirectorySortOption} that indicates how {@link Directory Directories} will be included in the
     *         search results.
     */
    DirectorySortOption getDirectorySortOption();

    /**
     * 
     * Returns the custom comparator that will be used to sort the file collection search results, which are applied
     * when {@link SortOrder} is {@link SortOrder#CUSTOM}.
     * 
     * @return The custom comparator that will be used to sort the file collection search results.
     */
    Comparator<? super F> getCustomComparator();

    /**
     * Sets the 'count' offset of the 'first' of the desired subset of the ordered search results collection (i.e. 0 is
     * the first item of the collection, 3 is the 4th item of the collection, etc).
     * 
     * @param offset The desired subset of the ordered search results collection's 'count' offset of the 'first' of the
     *            subset.
     */
    void setOffset(int offset);

    /**
     * Returns the 'count' offset of the 'first' of the desired subset of the ordered search results collection (i.e. 0
     * is the first item of the collection, 3 is the 4th item of the collection, etc).
     * 
     * @return The desired subset of the ordered search results collection's 'count' offset of the 'first' of the
     *         subset.
     */
    int getOffset();

    /**
     * Sets the maximum number of {@link File}s to fetch starting from the {@link FileRequest FileRequest's} 'offset'
     * (see {@link #getOffset()}).
     * 
     * @param maxResults The maximum number of {@link File}s to fetch from the ordered search results collection,
     *            starting from the offset.
     */
    void setMaxResults(int maxResults);

    /**
     * Returns the maximum number of {@link File}s to fetch starting from the {@link FileRequest FileRequest's} 'offset'
     * (see {@link #getOffset()}).
     * 
     * @return The maximum number of {@link File}s to fetch from the ordered search results collection, starting from
     *         the offset.
     */
    int getMaxResults();

    /**
     * Sets the {@link FileSearchExpression} used to execute this {@link FileRequest}, replacing any existing expression
     * (and, if {@code searchExpression} is null, removing the search expression).
     * 
     * @param searchExpression An expression indicating which {@link File}s should be included in the final set of
     *            search results (if {@code searchExpression} is null, all {@link File}s will be included in the results
     *            collection).
     */
    void setSearch(FileSearchExpression searchExpression);

    /**
     * Adds the given {@link FileSearchExpression} as conjunction to the existing search expression (or if there is no
     * existing search expression, this expression is set).
     * 
     * @param searchExpression An expression indicating which {@link File}s should be included in the final set of
     *            search results (if {@code searchExpression} is null, all {@link File}s will be included in the results
     *            collection).
     * 
     * @see FileRequest#setSearch(FileSearchExpression)
     */
    void addConjunctionOrSetSearch(FileSearchExpression searchExpression);

    /**
     * Adds the given {@link FileSearchExpression} as disjunction to the existing search expression (or if there is no
     * existing search expression, this expression is set).
     * 
     * @param searchExpression An expression indicating which {@link File}s should be included in the final set of
     *            search results (if {@code searchExpression} is null, all {@link File}s will be included in the results
     *            collection).
     * 
     * @see FileRequest#setSearch(FileSearchExpression)
     */
    void addDisjunctionOrSetSearch(FileSearchExpression searchExpression);

    /**
     * Clears the search expression set in {@link #setSearch(FileSearchExpression)}.
     */
    default void clearSearch() {
        // The default clear relies on the implementation treating a null expression as "no
        // search", so every file matches; an implementation that rejects null must also override
        // this method.
        setSearch(null);
    }

    /**
     * Returns the {@link FileSearchExpression} used to build this {@link FileRequest}.
     * 
     * @return The {@link FileSearchExpression} used to build this {@link FileRequest}.
     */
    FileSearchExpression getSearch();

    /**
     * Sets a custom content filter for this {@link FileRequest}, replacing any existing filter (and, if
     * {@code customFilter} is null, removing the filter altogether).
     * 
     * @param customFilter An expression indicating which {@link File}s should be included in the final set of search
     *            results (if {@code customFilter} is null, all {@link File}s will be included in the results
     *            collection).
     */
    void setCustomFilter(Predicate<? super F> customFilter);

    /**
     * Adds the given filter as conjunction to the existing custom filter (or if there is no
     * existing filter, this filter is set).
     * 
     * @param customFilter An expression indicating which {@link File}s should be included in the final set of search
     *            results (if {@code customFilter} is null, all {@link File}s will be included in the results
     *            collection).
     * 
     * @see FileRequest#setCustomFilter(Predicate)
     */
    void addConjunctionOrSetCustomFilter(Predicate<? super F> customFilter);

    /**
     * Adds the given filter as disjunction to the existing custom filter (or if there is no
     * existing filter, this filter is set).
     * 
     * @param customFilter An expression indicating which {@link File}s should be included in the final set of search
     *            results (if {@code customFilter} is null, all {@link File}s will be included in the results
     *            collection).
     * 
     * @see FileRequest#setCustomFilter(Predicate)
     */
    void addDisjunctionOrSetCustomFilter(Predicate<? super F> customFilter);

    /**
     * Clears the customFilter set in {@link #setCustomFilter(Predicate)}.
     */
    default void clearCustomFilter() {
        // As with clearing the search, this passes null and relies on setCustomFilter treating
        // null as "no filter", which lets every file through; an implementation that rejects null
        // must override this method too.
        setCustomFilter(null);
    }

    /**
     * Returns the filter for this {@link FileRequest}, previously set using {@link #setCustomFilter(Predicate)}'s
     * {@code customFilter} argument.
     * 
     * @return customFilter A filter for this {@link FileRequest}.
     */
    Predicate<? super F> getCustomFilter();

    /**
     * Sets whether the search request should collect statistics for the result collection's {@link File}s or not (if
     * set to true, extra statistics will be collected and the aggregate statistics will be returned in the
     * {@link FileCollectResponse}).
     * 
     * @param collectStatistics Whether the search request should collect statistics for its result collection's
     *            {@link File}s or not (if set to true, extra statistics will be collected and the aggregate statistics
     *            will be returned in the {@link FileCollectResponse}).
     */
    void setCollectStatistics(boolean collectStatistics);

    /**
     * Returns whether the search request is set to collect statistics for the result collection's {@link File}s or not
     * (if set to true, extra statistics will be collected and the aggregate statistics will be returned in the
     * {@link FileCollectResponse}).
     * 
     * @return True if the search request is set to collect statistics for the result collection's {@link File}s, false
     *         otherwise (if set to true, extra statistics will be collected and the aggregate statistics will be
     *         returned in the {@link FileCollectResponse}).
     * 
     * @see FileCollectResponse#getStatistics()
     */
    boolean collectStatistics();
}
