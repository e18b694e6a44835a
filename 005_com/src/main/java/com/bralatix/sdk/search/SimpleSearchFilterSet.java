package com.bralatix.sdk.search;

import com.bralatix.sdk.util.StringSplitUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Basic stateless implementation of a set of "extended" search filter values provided by
 * a client.
 * <p>
 * Instances are created for a given encoding, essentially a space-delineated string representing
 * a set of zero or more space-delineated filter values (which may themselves be quoted query
 * expressions). For example<br>
 * <tt>filter1 filter2:"value" filter3:every:possible:character:has:a:meaning
 * "filter battery staple"</tt><br>
 * represents four filter values.
 */
public class SimpleSearchFilterSet implements SearchFilterSet {

    /**
     * Creates and returns a list of the filters specified by the given encoding.
     *
     * @param   filtersEncoding
     *          The filter set encoding.
     *
     * @return  The filters specified by the encoding.
     */
    public static final List<SimpleSearchFilter> createFilters(final String filtersEncoding) {
        // Each parsed expression becomes one filter, in encoding order; a blank encoding yields an
        // empty list.
        return parseFilters(filtersEncoding).stream()
                .map(SimpleSearchFilter::new)
                .collect(Collectors.toList());
    }

    /** The filters comprising this set, in order. */
    private final List<SimpleSearchFilter> filters;

    /** The original encoding. */
    private final String encoding;

    /**
     * Creates an instance for the given filter-set encoding.
     *
     * @param   filter
     *          The filter-set encoding, which may be blank.
     */
    public SimpleSearchFilterSet(final String filter) {
        // The raw encoding is kept as given, because joining the parsed filters with spaces would
        // not reproduce it, for example where quotes were grouped.
        encoding = filter;
        filters = createFilters(filter);
    }

    /**
     * Parses and returns the filter expressions contained by the given filter set expression.
     *
     * @param   filter
     *          The filter-set encoding, which may be blank.
     *
     * @return  A guaranteed non-<code>null</code> list.
     */
    public static Collection<String> parseFilters(final String filter) {
        final ArrayList<String> filters = new ArrayList<>();
        // Splitting is on single spaces, but a quoted group stays one element even when it
        // contains spaces.
        StringSplitUtil.parseQuotedGroupedList(filter, filters, " ");
        return filters;
    }

    /**
     * The filters comprising this set, in order.
     *
     * @return  A guaranteed non-<code>null</code> array.
     */
    @Override
    public SearchFilter[] getFilters() {
        // A new array is returned each time, so callers cannot change the list held by this set.
        return filters.toArray(new SearchFilter[filters.size()]);
    }

    /**
     * The filter-set encoding as originally provided. This is the value initially provided to the
     * {@link #SimpleSearchFilterSet(String) constructor} and is not equivalent to a simple
     * catenation of space-joined filter values.
     * <p>
     * This method always returns the same value.
     *
     * @return  The filter-set encoding, which may be blank.
     */
    @Override
    public String getEncoding() {
        return encoding;
    }

    /**
     * Returns the number of elements in this filter set.
     *
     * @return  The number of elements in this filter set (i.e. the size of the array returned from
     *          {@link #getFilters()}).
     */
    @Override
    public int size() {
        return filters.size();
    }

    /**
     * Returns whether this filter set is empty.
     *
     * @return  <code>true</code> iff the filter set contains no elements.
     */
    @Override
    public boolean isEmpty() { return filters.isEmpty(); }
}
