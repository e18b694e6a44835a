/*
 * Builds the Entry comparators used for listing, and applies a numeric sort-order code from a
 * CJournalRequest either to an EntryIterator or to a List in place. getSortedIterator and
 * sort(List...) follow the same steps. First they normalize the requested code: 101 without a
 * custom comparator becomes 0, and 25 without an active unified search becomes 2. They return
 * early when the current code already matches (except 101), reverse when isReversible allows, and
 * otherwise choose a comparator, a shuffle or the custom comparator. Iterator results are drained
 * into an ArrayList and rewrapped in a CollectionEntryIterator tagged with the new code, while the
 * list path returns the code the list ends in. The date comparators write the compared date onto
 * each Entry through setSortDate, so sorting also changes the entries.
 */
package com.bralatix.sdk.util;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

/**
 * Centralizes common Entry sort operations.
 */
public final class EntrySort
{
    /** private constructor */
    private EntrySort() {}

    /**
     * Creation-date order through compareDates, so entries whose getDate is null come first; both
     * fields are assigned in the static block below.
     */
    public static final Comparator<Entry> CREATION_DATE_ASCENDING_ORDER;
    public static final Comparator<Entry> CREATION_DATE_DESCENDING_ORDER;
    /**
     * The descending comparator is derived from the ascending one, so the ascending assignment has
     * to come first, and later fields built from these comparators depend on static initialization
     * running in textual order.
     */
    static
    {
        CREATION_DATE_ASCENDING_ORDER = comparingDates(Entry::getDate);
        // Reversing also flips the null rule: entries without a creation date sort last in
        // descending order.
        CREATION_DATE_DESCENDING_ORDER = CREATION_DATE_ASCENDING_ORDER.reversed();
    }

    /** The 7.0 name of CREATION_DATE_DESCENDING_ORDER. */
    public static final Comparator<Entry> NEWEST_FIRST_COMPARATOR = CREATION_DATE_DESCENDING_ORDER;

    /**
     * Compared through compareUTCDisplayDates, so entries with no start date sort after dated
     * ones.
     */
    public static final Comparator<Entry> BASE_START_DATE_ASCENDING_ORDER_COMPARATOR = comparingUTCDisplayDates(Entry::getStartDate);
    /**
     * Compared through compareDates, so entries whose getDateCompleted is null sort first.
     */
    private static final Comparator<Entry> BASE_COMPLETED_DATE_ASCENDING_ORDER_COMPARATOR = comparingDates(Entry::getDateCompleted);
    /**
     * Due dates use the UTCDisplayDate rule, so entries with no due date sort last.
     */
    private static final Comparator<Entry> BASE_DUE_DATE_ASCENDING_ORDER_COMPARATOR = comparingUTCDisplayDates(Entry::getDueDate);

    /**
     * Boolean natural order puts false before true, so entries where isComplete is false come
     * first.
     */
    public static final Comparator<Entry> BASE_INCOMPLETE_FIRST_COMPARATOR = Comparator.comparing(Entry::isComplete);

    /**
     * Title text is compared case-insensitively, so "apple" and "Apple" tie here and fall to any
     * later tie-breaker.
     */
    public static final Comparator<Entry> BASE_TITLE_ALPHABETICAL_ASCENDING_ORDER_COMPARATOR = Comparator.comparing(Entry::getTitleText, String.CASE_INSENSITIVE_ORDER);

    /**
     * Ascending by the number of thread activity items, as counted by getThreadSize.
     */
    public static final Comparator<Entry> BASE_THREAD_SIZE_ASCENDING_ORDER_COMPARATOR = Comparator.comparingInt(EntrySort::getThreadSize);

    /**
     * Entries with equal titles fall back to newest creation date first.
     */
    public static final Comparator<Entry> ASCENDING_ALPHABETIC_COMPARATOR = BASE_TITLE_ALPHABETICAL_ASCENDING_ORDER_COMPARATOR.thenComparing(CREATION_DATE_DESCENDING_ORDER);
    /**
     * Only the title step is reversed; two entries both titled "Plan" still tie-break
     * newest-created first, as in the ascending comparator.
     */
    public static final Comparator<Entry> DESCENDING_ALPHABETIC_COMPARATOR = BASE_TITLE_ALPHABETICAL_ASCENDING_ORDER_COMPARATOR.reversed().thenComparing(CREATION_DATE_DESCENDING_ORDER);

    /**
     * Ascending by the first thread activity date, or by creation date when the entry has no
     * thread activity; null dates come first.
     */
    public static final Comparator<Entry> OLDEST_ACTIVE_THREAD_COMPARATOR = comparingDates(EntrySort::getEarliestThreadActivityDate);
    /**
     * Ascending by the last thread activity date, with the same fallback to creation date; this
     * comparator is not reversed.
     */
    public static final Comparator<Entry> NEWEST_ACTIVE_THREAD_COMPARATOR = comparingDates(EntrySort::getLatestThreadActivityDate);

    /**
     * Fewest thread activity items first; equal sizes fall back to ascending last-activity date.
     */
    public static final Comparator<Entry> LEAST_ACTIVE_THREAD_COMPARATOR = BASE_THREAD_SIZE_ASCENDING_ORDER_COMPARATOR.thenComparing(NEWEST_ACTIVE_THREAD_COMPARATOR);
    /**
     * Only the size step is reversed, so ties still use ascending last-activity date.
     */
    public static final Comparator<Entry> MOST_ACTIVE_THREAD_COMPARATOR = BASE_THREAD_SIZE_ASCENDING_ORDER_COMPARATOR.reversed().thenComparing(NEWEST_ACTIVE_THREAD_COMPARATOR);

    /**
     * Completion is compared before due date, so an incomplete entry with no due date still sorts
     * before a completed entry due tomorrow. Within each group, due dates ascend with missing ones
     * last, then title and newest creation break ties.
     */
    public static final Comparator<Entry> EARLIEST_DUE_DATE_COMPARATOR = BASE_INCOMPLETE_FIRST_COMPARATOR.thenComparing(BASE_DUE_DATE_ASCENDING_ORDER_COMPARATOR).thenComparing(ASCENDING_ALPHABETIC_COMPARATOR);
    /**
     * Completed entries come first, then the latest due date. Because reversing flips the null
     * rule, entries with no due date come before dated ones within each completion group.
     */
    public static final Comparator<Entry> LATEST_DUE_DATE_COMPARATOR = BASE_INCOMPLETE_FIRST_COMPARATOR.reversed().thenComparing(BASE_DUE_DATE_ASCENDING_ORDER_COMPARATOR.reversed()).thenComparing(ASCENDING_ALPHABETIC_COMPARATOR);

    /**
     * Earliest start date first with undated entries last; ties use ascending title, then newest
     * creation.
     */
    public static final Comparator<Entry> EARLIEST_START_DATE_COMPARATOR = BASE_START_DATE_ASCENDING_ORDER_COMPARATOR.thenComparing(ASCENDING_ALPHABETIC_COMPARATOR);
    /**
     * The reversed start-date step puts entries with no start date first; ties still use ascending
     * title.
     */
    public static final Comparator<Entry> LATEST_START_DATE_COMPARATOR = BASE_START_DATE_ASCENDING_ORDER_COMPARATOR.reversed().thenComparing(ASCENDING_ALPHABETIC_COMPARATOR);

    /**
     * Entries with a null completion date come first, since compareDates puts nulls first.
     */
    public static final Comparator<Entry> EARLIEST_COMPLETION_DATE_COMPARATOR = BASE_COMPLETED_DATE_ASCENDING_ORDER_COMPARATOR.thenComparing(ASCENDING_ALPHABETIC_COMPARATOR);
    /**
     * Latest completion first; reversal puts entries with a null completion date last.
     */
    public static final Comparator<Entry> LATEST_COMPLETION_DATE_COMPARATOR = BASE_COMPLETED_DATE_ASCENDING_ORDER_COMPARATOR.reversed().thenComparing(ASCENDING_ALPHABETIC_COMPARATOR);

    /**
     * Ascending by last-modified date, with null dates first.
     */
    public static final Comparator<Entry> OLDEST_LAST_VERSION_COMPARATOR = comparingDates(Entry::getDateLastModified);
    /**
     * Newest modification first; entries with no modification date move to the end.
     */
    public static final Comparator<Entry> NEWEST_LAST_VERSION_COMPARATOR = OLDEST_LAST_VERSION_COMPARATOR.reversed();

    // entries without a unified search result go last
    private static final Comparator<Entry> BASE_UNIFIED_SEARCH_RESULT_SCORE_COMPARATOR = Comparator.comparing(Entry::getUnifiedSearchResult, Comparator.nullsLast(UnifiedSearchResult.DESCENDING_SCORE_ORDER));

    /**
     * Score order first, with entries lacking a result last, then due date, start date and title
     * ascending. thenComparing only reaches the start-date step when due dates compare equal, so
     * that step's setSortDate calls happen only for those ties.
     */
    public static final Comparator<Entry> HIGHEST_UNIFIED_SEARCH_PM_RESULT_SCORE_FIRST = BASE_UNIFIED_SEARCH_RESULT_SCORE_COMPARATOR.thenComparing(BASE_DUE_DATE_ASCENDING_ORDER_COMPARATOR).thenComparing(BASE_START_DATE_ASCENDING_ORDER_COMPARATOR).thenComparing(BASE_TITLE_ALPHABETICAL_ASCENDING_ORDER_COMPARATOR);
    /**
     * Built from the same chain as the PM comparator; getUnifiedSearchScoreOrderComparator selects
     * it for the events type.
     */
    public static final Comparator<Entry> HIGHEST_UNIFIED_SEARCH_EVENT_RESULT_SCORE_FIRST = BASE_UNIFIED_SEARCH_RESULT_SCORE_COMPARATOR.thenComparing(BASE_DUE_DATE_ASCENDING_ORDER_COMPARATOR).thenComparing(BASE_START_DATE_ASCENDING_ORDER_COMPARATOR).thenComparing(BASE_TITLE_ALPHABETICAL_ASCENDING_ORDER_COMPARATOR);
    /**
     * Score order, with newest creation date breaking ties.
     */
    public static final Comparator<Entry> HIGHEST_UNIFIED_SEARCH_NORMAL_RESULT_SCORE_FIRST = BASE_UNIFIED_SEARCH_RESULT_SCORE_COMPARATOR.thenComparing(CREATION_DATE_DESCENDING_ORDER);

    //
    // miscellaneous suggestion comparators
    //

    public static final Comparator<Entry> GOAL_OR_MILESTONE_SUGGESTION_ORDER =
            Comparator.comparing((Entry e) -> e.getContainingProject().getDisplayName(), String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(Entry::getTitle, String.CASE_INSENSITIVE_ORDER);

    /**
     * Returns a new comparator on each call when a project is given. The boolean key is compared
     * with Boolean.compare negated: Boolean.compare(true, false) is 1, negated to -1, so entries
     * in currentProject sort before the rest. The remaining ties use project display name, then
     * title.
     */
    public static final Comparator<Entry> getGoalOrMilestonesSuggestionOrder(Project currentProject)
    {
        if (currentProject == null)
        {
            return GOAL_OR_MILESTONE_SUGGESTION_ORDER;
        }
        
        // entries of the current project come first
        return Comparator.comparing((Entry e) -> currentProject.equals(e.getContainingProject()), (a, b) -> -Boolean.compare(a, b)).thenComparing(GOAL_OR_MILESTONE_SUGGESTION_ORDER);
    }

    /**
     * Returns a sorted iterator for an iterator, essentially "caching" the
     * iterator and pulling everything in from the iterator; but it is smart about
     * not sorting where not needed, and simply reverses the entries instead
     * when possible.
     */
    public static final EntryIterator getSortedIterator(EntryIterator iter,
                                                        CJournalRequest jrequest)
    {
        // For sort codes that no branch below handles, such as 0, ret stays iter and the caller
        // gets the input back unchanged.
        EntryIterator ret = iter;

        // A list context takes precedence: ordering is handed entirely to OrderedListUtil, and the
        // request's sort code is not read.
        ListContext list = jrequest.getList();
        if (list != null)
        {
            ret = OrderedListUtil.order(jrequest, iter, list);
        }
        else
        {
            // currentSort is the order iter reports for itself; newSort is normalized below before
            // the two are compared.
            int currentSort = iter.getSortOrder();
            int newSort = jrequest.getSortOrder();

            Comparator<? super Entry> customSortOrder = jrequest.getCustomSortOrder();

            // 101: custom sort order; without a comparator fall back to 0
            if (newSort == 101 && customSortOrder == null)
            {
                newSort = 0;
            }

            // 25: unified search score order; without an active search use newest first (2)
            if (newSort == 25)
            {
                if (!jrequest.hasActiveUnifiedSearch(Entry.class))
                {
                    newSort = 2;
                }
            }

            // A code of 101 does not say which comparator produced the current order, so a
            // matching 101 is sorted again instead of returned as is.
            if (newSort != 101)
            {
                // if the order is not custom and the newSort sort is what we've got,
                // then we just return iter directly.
                if (currentSort == newSort)
                {
                    return iter;
                }
            }

            // If the requested order is the reverse of the current one, just reverse.
            if (isReversible(currentSort, newSort))
            {
                // Example: iter reports 2 and the request asks for 21; isReversible is true, so
                // the entries are reversed without comparisons and the result reports 21.
                ret = reverse(iter, newSort);
            }
            else if (newSort == 25)
            {
                // Reached only after hasActiveUnifiedSearch succeeded above, but the context can
                // still be null, which the warning branch handles.
                UnifiedSearchFindContext<Entry> entriesFindContext = jrequest.getUnifiedSearchContext(Entry.class);

                if (entriesFindContext != null)
                {
                    ret = sortUnifiedSearchScoreOrder(iter,
                                                      entriesFindContext.getSource(),
                                                      entriesFindContext.getSourceQueryProperties());
                }
                else
                {
                    Debug.logWarning(Debug.sdk, new IllegalStateException(),
                                     "Requested score sort order, but no UnifiedSearchFindContext is available; defaulting to newest first");

                    // When iter already reports 2, it is returned unchanged, still reporting 2
                    // rather than 25.
                    if (currentSort != 2)
                    {
                        ret = sortStandard(iter, 2);
                    }
                }
            }
            else
            {
                // Ok, clearly something else not reversible is happening.
                switch (newSort)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    {
                        // Every code listed here has a comparator in getComparator, so
                        // sortStandard always sorts for these.
                        ret = sortStandard(iter, newSort);
                        break;
                    }
                    case 4:
                    {
                        // A fresh shuffle on each call; an iterator already reporting 4 returned
                        // early above and is not reshuffled.
                        ret = sortRandom(iter);
                        break;
                    }
                    case 101:
                    {
                        // customSortOrder is non-null here, because a 101 request without one was
                        // changed to 0 above.
                        ret = sortCustom(iter, customSortOrder);
                        break;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * If the iterator is empty or exhausted, returns an empty iterator that
     * reports the requested sort order.
     */
    public static final EntryIterator getEmptyIteratorWithReportedSortOrder(EntryIterator exhaustedOrEmptyIterator, int requestedSortOrder)
    {
        // In debug mode, keep it pure; wrap only when absolutely required.
        // Or, if the iterator's current sort order is what the client
        // requested, there's no need to wrap.
        if (Debug.sdk.enabled() || (requestedSortOrder == exhaustedOrEmptyIterator.getSortOrder()))
        {
            // Also returned as is whenever Debug.sdk.enabled() is true, even if its reported order
            // differs from requestedSortOrder.
            return exhaustedOrEmptyIterator;
        }
        // This method does not check for remaining entries itself; the private iterator helpers
        // call it only after hasNext() returned false, so nothing is lost by substituting an empty
        // iterator.
        return EntryIterator.EmptyEntryIterator.withSortOrder(requestedSortOrder);
    }

    /**
     * return the sort order for this list
     */
    public static final int sort(List<? extends Entry> list,
                                 CJournalRequest jrequest,
                                 int currentSort)
    {
        // The list is reordered in place, and the code it ends in is returned. For a newSort no
        // branch handles, such as 0, the list is left untouched and currentSort is returned.
        int ret = currentSort;

        int newSort = jrequest.getSortOrder();
        Comparator<? super Entry> customSortOrder = jrequest.getCustomSortOrder();

        // 101: custom sort order; without a comparator fall back to 0
        if (newSort == 101 && customSortOrder == null)
        {
            newSort = 0;
        }

        // 25: unified search score order; without an active search use newest first (2)
        if (newSort == 25)
        {
            if (!jrequest.hasActiveUnifiedSearch(Entry.class))
            {
                newSort = 2;
            }
        }

        // NOTE: special case since if the attributes are exactly the
        // same, we don't have to do anything.
        if (newSort != 101)
        {
            if (currentSort == newSort)
            {
                return currentSort;
            }
        }

        if (isReversible(currentSort, newSort))
        {
            // Reversal happens in place, so list must allow set operations for this, for shuffle
            // and for sort.
            Collections.reverse(list);
            ret = newSort;
        }
        else if (newSort == 25)
        {
            // Falls back to code 2 when the request has no unified search context.
            ret = sortUnifiedSearchScoreOrder(list, jrequest, currentSort);
        }
        else
        {
            switch(newSort)
            {
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 21:
                case 22:
                case 23:
                case 24:
                {
                    ret = sortStandard(list, currentSort, newSort);
                    break;
                }
                case 4:
                {
                    // A list already reporting 4 returned early above and is not reshuffled.
                    Collections.shuffle(list);
                    ret = 4;
                    break;
                }
                case 101:
                {
                    // Non-null here, because 101 without a comparator became 0 above.
                    list.sort(customSortOrder);
                    ret = 101;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * True only for a request of 1 or 21 when the current code is 2 or 22. getComparator maps
     * these pairs to the ascending and descending creation-date comparators, whose null rules also
     * mirror each other. Entries with equal dates end up in the reverse of their previous relative
     * order, not the order a fresh stable sort would give.
     */
    private static final boolean isReversible(int currentSort, int newSort)
    {
        boolean ret = false;

        switch(newSort)
        {
            case 1:
            case 21:
            {
                if ((currentSort == 2) ||
                    (currentSort == 22))
                {
                    ret = true;
                }
                break;
            }
        }

        return ret;
    }

    /**
     * Returns iter unchanged, still reporting its old order, when newSort has no comparator.
     */
    private static final EntryIterator sortStandard(EntryIterator iter, int newSort)
    {
        EntryIterator ret = iter;

        Comparator<? super Entry> comparator = getComparator(newSort);
        if (comparator != null)
        {
            ret = sort(iter, comparator, newSort);
        }

        return ret;
    }

    /**
     * The comparator depends on the entry type found in the source query properties; the result
     * reports 25.
     */
    private static final EntryIterator sortUnifiedSearchScoreOrder(EntryIterator iter,
                                                                   UnifiedSearchSource<Entry> searchSource,
                                                                   GetProperty sourceQueryProps)
    {
        return sort(iter, getUnifiedSearchScoreOrderComparator(searchSource, sourceQueryProps), 25);
    }

    /**
     * Returns currentSort and leaves the list untouched when newSort has no comparator.
     */
    private static final int sortStandard(List<? extends Entry> list,
                                          int currentSort,
                                          int newSort)
    {
        int ret = currentSort;

        Comparator<? super Entry> comparator = getComparator(newSort);
        if (comparator != null)
        {
            list.sort(comparator);
            ret = newSort;
        }

        return ret;
    }

    private static final int sortUnifiedSearchScoreOrder(List<? extends Entry> list,
                                                         CJournalRequest jrequest,
                                                         int currentSortOrder)
    {
        int ret = currentSortOrder;

        UnifiedSearchFindContext<Entry> entriesFindContext = jrequest.getUnifiedSearchContext(Entry.class);

        if (entriesFindContext != null)
        {
            list.sort(getUnifiedSearchScoreOrderComparator(entriesFindContext.getSource(), entriesFindContext.getSourceQueryProperties()));
            ret = 25;
        }
        else
        {
            Debug.logWarning(Debug.sdk, new IllegalStateException(),
                             "Requested score sort order, but no UnifiedSearchFindContext is available; defaulting to newest first");

            // Sorts by creation date descending even when currentSortOrder is already 2, then
            // reports 2.
            ret = sortStandard(list, currentSortOrder, 2);
        }

        return ret;
    }

    /**
     * Checks hasNext before draining, so an empty input is never copied. A non-empty input is read
     * fully into memory, sorted with the stable List.sort, and rewrapped so that it reports
     * sortOrder.
     */
    private static final EntryIterator sort(EntryIterator iter,
                                            Comparator<? super Entry> comparator,
                                            int sortOrder)
    {
        EntryIterator ret = iter;

        if (ret.hasNext())
        {
            ArrayList<Entry> all = readAll(iter);
            all.sort(comparator);
            ret = new CollectionEntryIterator(all, sortOrder);
        }
        else
        {
            ret = getEmptyIteratorWithReportedSortOrder(ret, sortOrder);
        }

        return ret;
    }

    /**
     * Maps a sort code to a comparator; 1 and 21 share the ascending creation comparator, and 2
     * and 22 the descending one. Any other code, including 0, 4, 25 and 101, gives null, which
     * both sortStandard overloads treat as "do not sort".
     */
    private static final Comparator<? super Entry> getComparator(int newSort)
    {
        switch (newSort)
        {
            case 1:
            case 21:
            {
                return CREATION_DATE_ASCENDING_ORDER;
            }
            case 2:
            case 22:
            {
                return CREATION_DATE_DESCENDING_ORDER;
            }
            case 3:
            {
                return ASCENDING_ALPHABETIC_COMPARATOR;
            }
            case 5:
            {
                return DESCENDING_ALPHABETIC_COMPARATOR;
            }
            case 6:
            {
                return NEWEST_ACTIVE_THREAD_COMPARATOR;
            }
            case 7:
            {
                return OLDEST_ACTIVE_THREAD_COMPARATOR;
            }
            case 8:
            {
                return MOST_ACTIVE_THREAD_COMPARATOR;
            }
            case 9:
            {
                return LEAST_ACTIVE_THREAD_COMPARATOR;
            }
            case 10:
            {
                return EARLIEST_DUE_DATE_COMPARATOR;
            }
            case 11:
            {
                return LATEST_DUE_DATE_COMPARATOR;
            }
            case 12:
            {
                return EARLIEST_START_DATE_COMPARATOR;
            }
            case 13:
            {
                return LATEST_START_DATE_COMPARATOR;
            }
            case 14:
            {
                return EARLIEST_COMPLETION_DATE_COMPARATOR;
            }
            case 15:
            {
                return LATEST_COMPLETION_DATE_COMPARATOR;
            }
            case 23:
            {
                return OLDEST_LAST_VERSION_COMPARATOR;
            }
            case 24:
            {
                return NEWEST_LAST_VERSION_COMPARATOR;
            }
            default:
            {
                return null;
            }
        }
    }

    private static final Comparator<Entry> getUnifiedSearchScoreOrderComparator(UnifiedSearchSource<Entry> searchSource,
                                                                                GetProperty sourceQueryProps)
    {
        // The type comes from the entries_type query property, with the search source's name
        // passed as the fallback argument.
        String type = SimpleProperties.loadString(sourceQueryProps,
                                                  "entries_type",
                                                  searchSource.getName());
        // A switch on a String throws NullPointerException if type is null; unknown types get the
        // normal score comparator.
        switch (type)
        {
            case "goals":
            case "milestones":
            case "tasks":
            {
                return HIGHEST_UNIFIED_SEARCH_PM_RESULT_SCORE_FIRST;
            }
            case "events":
            {
                return HIGHEST_UNIFIED_SEARCH_EVENT_RESULT_SCORE_FIRST;
            }
            default:
            {
                return HIGHEST_UNIFIED_SEARCH_NORMAL_RESULT_SCORE_FIRST;
            }
        }
    }

    /**
     * Drains iter, reverses the entries without comparing them, and tags the result with newSort;
     * an empty input is replaced by an empty iterator reporting newSort.
     */
    private static final EntryIterator reverse(EntryIterator iter, int newSort)
    {
        EntryIterator ret = iter;

        if (ret.hasNext())
        {
            ArrayList<Entry> all = readAll(iter);
            Collections.reverse(all);
            ret = new CollectionEntryIterator(all, newSort);
        }
        else
        {
            ret = getEmptyIteratorWithReportedSortOrder(ret, newSort);
        }

        return ret;
    }

    /**
     * Same drain-and-rewrap pattern as reverse, but shuffled and always reporting 4.
     */
    private static final EntryIterator sortRandom(EntryIterator iter)
    {
        EntryIterator ret = iter;

        if (ret.hasNext())
        {
            ArrayList<Entry> all = readAll(iter);
            Collections.shuffle(all);
            ret = new CollectionEntryIterator(all, 4);
        }
        else
        {
            ret = getEmptyIteratorWithReportedSortOrder(ret, 4);
        }

        return ret;
    }

    /**
     * Goes through the shared sort helper, so empty inputs also come back reporting 101.
     */
    private static final EntryIterator sortCustom(EntryIterator iter,
                                                  Comparator<? super Entry> customSortOrder)
    {
        EntryIterator ret = sort(iter, customSortOrder, 101);

        return ret;
    }

    /**
     * Fills a new ArrayList from iter through CollectionsUtil.addFromIterator; callers reorder
     * that list in place and wrap it, not iter.
     */
    private static final ArrayList<Entry> readAll(EntryIterator iter)
    {
        ArrayList<Entry> ret = new ArrayList<Entry>();
        CollectionsUtil.addFromIterator(iter, ret);
        return ret;
    }

    //
    // private helper classes
    //

    private static class EntryDateComparator
            implements Comparator<Entry>
    {
        /**
         * Pulls the Date to compare from each entry; compareDates applies it to both sides of
         * every comparison.
         */
        private final Function<? super Entry, ? extends Date> extractor;

        public EntryDateComparator(Function<? super Entry, ? extends Date> extractor)
        {
            this.extractor = extractor;
        }

        /**
         * Each comparison may call setSortDate on a and b, so after a sort an entry's sort date is
         * the date from the last date comparison it took part in.
         */
        @Override
        public final int compare(Entry a, Entry b)
        {
            return compareDates(a, b, extractor);
        }
    }

    private static class EntryUTCDisplayDateComparator
            implements Comparator<Entry>
    {
        /**
         * Pulls the UTCDisplayDate to compare; compareUTCDisplayDates records its adjusted date as
         * the sort date.
         */
        private final Function<? super Entry, ? extends UTCDisplayDate> extractor;

        public EntryUTCDisplayDateComparator(Function<? super Entry, ? extends UTCDisplayDate> extractor)
        {
            this.extractor = extractor;
        }

        /**
         * Delegates to compareUTCDisplayDates, so missing dates sort last and each non-null date
         * compared is written back to its entry.
         */
        @Override
        public final int compare(Entry a, Entry b)
        {
            return compareUTCDisplayDates(a, b, extractor);
        }
    }

    /**
     * Wraps the extractor so that comparisons follow the nulls-first rule and record sort dates.
     */
    private static final Comparator<Entry> comparingDates(Function<? super Entry, ? extends Date> extractor)
    {
        return new EntryDateComparator(extractor);
    }

    /**
     * Wraps the extractor so that comparisons follow the nulls-last rule and record adjusted sort
     * dates.
     */
    private static final Comparator<Entry> comparingUTCDisplayDates(Function<? super Entry, ? extends UTCDisplayDate> extractor)
    {
        return new EntryUTCDisplayDateComparator(extractor);
    }

    private static final Date getEarliestThreadActivityDate(Entry entry)
    {
        if (entry.hasThreadActivity())
        {
            // Treats the first element of the thread activity as the earliest activity.
            return entry.getThreadActivity().getFirst().getDate();
        }
        else
        {
            return entry.getDate();
        }
    }

    private static final Date getLatestThreadActivityDate(Entry entry)
    {
        if (entry.hasThreadActivity())
        {
            // Iterables.getLast takes the final element of the thread activity; with no activity,
            // the creation date is used instead.
            return Iterables.getLast(entry.getThreadActivity()).getDate();
        }
        else
        {
            return entry.getDate();
        }
    }

    /* package */ static final int getThreadSize(Entry e)
    {
        // Called for every entry by the thread-size comparators, without the hasThreadActivity
        // check that the date helpers make.
        return e.getThreadActivity().size();
    }

    // missing dates sort last; records the compared date as the entry's sort date
    private static final int compareUTCDisplayDates(Entry a, Entry b,
                                                    Function<? super Entry, ? extends UTCDisplayDate> entry2standardDate)
    {
        // Only non-null dates are recorded, through getAdjustedDate. Example: da null and db
        // present gives 1, so a sorts after b, and only b's sort date is set.
        UTCDisplayDate da = entry2standardDate.apply(a);
        UTCDisplayDate db = entry2standardDate.apply(b);
        if (da == null)
        {
            if (db == null)
            {
                return 0;
            }
            else
            {
                b.setSortDate(db.getAdjustedDate());
                return 1;
            }
        }
        else
        {
            a.setSortDate(da.getAdjustedDate());
            if (db == null)
            {
                return -1;
            }
            else
            {
                b.setSortDate(db.getAdjustedDate());
                return da.compareTo(db);
            }
        }
    }

    // missing dates sort first; records the compared date as the entry's sort date
    private static final int compareDates(Entry a, Entry b,
                                          Function<? super Entry, ? extends Date> entry2date)
    {
        // Uses the null rule opposite to compareUTCDisplayDates. Example: da null and db present
        // gives -1, so a sorts before b, and only b's sort date is set.
        Date da = entry2date.apply(a);
        Date db = entry2date.apply(b);
        if (da == null)
        {
            if (db == null)
            {
                return 0;
            }
            else
            {
                b.setSortDate(db);
                return -1;
            }
        }
        else
        {
            // a's sort date is set before db is checked, so it is recorded even when b has no
            // date.
            a.setSortDate(da);
            if (db == null)
            {
                return 1;
            }
            else
            {
                b.setSortDate(db);
                return da.compareTo(db);
            }
        }
    }
}
