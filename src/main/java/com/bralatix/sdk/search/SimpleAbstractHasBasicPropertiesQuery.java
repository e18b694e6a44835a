package com.bralatix.sdk.search;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.util.Set;
import java.util.function.Predicate;

/**
 * A simple abstraction for immutable instances of {@link HasBasicPropertiesQuery}.
 * 
 * @param <T> The type of object being queried
 * @param <M> The type of match field
 */
public abstract class SimpleAbstractHasBasicPropertiesQuery<T extends HasBasicProperties, M>
        implements HasBasicPropertiesQuery<T, M>
{
    /**
     * All fields are final and set once; the mutability of props and customFilter depends on what
     * callers pass in.
     */
    private final Context context;
    private final String text;
    private final String altText;
    private final int maxResults;
    private final TextSearchMatchType matchType;
    private final GetProperty props;
    private final boolean skipSorting;
    private final ActiveStatusFilter statusFilter;
    private final boolean canAdministerOnly;
    private final Predicate<? super T> customFilter;
    private final Set<M> matchFields;

    /**
     * Constructs an instance.
     * 
     * <p><b>Do not use this constructor unless you know what you're doing...</b>
     * 
     * @param context
     *            The context
     * @param text
     *            The primary text
     * @param altText
     *            The alternate text
     * @param matchType
     *            The match type
     * @param matchFields
     *            The match fields; copied into an immutable set
     * @param maxResults 
     *            The maximum results
     * @param props
     *            The properties or null.
     * @param skipSorting
     *            Whether sorting should be skipped
     * @param statusFilter
     *            The active status filter
     * @param canAdministerOnly
     *            Whether results are restricted to those that can be administered
     * @param customFilter
     *            The custom filter
     */
    protected SimpleAbstractHasBasicPropertiesQuery(Context context, String text, String altText,
                                                    TextSearchMatchType matchType, Set<M> matchFields,
                                                    int maxResults, GetProperty props, boolean skipSorting,
                                                    ActiveStatusFilter statusFilter, boolean canAdministerOnly,
                                                    Predicate<? super T> customFilter)
    {
        this.context = context;
        this.text = text;
        this.altText = altText;
        this.maxResults = maxResults;
        // The set is copied immutably, so callers cannot change it later. A null set or a null
        // element makes the constructor throw.
        this.matchFields = ImmutableSet.copyOf(matchFields);
        this.matchType = matchType;
        this.props = props;
        this.skipSorting = skipSorting;
        this.statusFilter = statusFilter;
        this.canAdministerOnly = canAdministerOnly;
        this.customFilter = customFilter;
    }

    @Override
    public final Context getContext()
    {
        return this.context;
    }

    @Override
    public final String getText()
    {
        return this.text;
    }

    @Override
    public final String getAltText()
    {
        return this.altText;
    }

    @Override
    public final TextSearchMatchType getMatchType()
    {
        return this.matchType;
    }

    @Override
    public final int getMaxResults()
    {
        return this.maxResults;
    }

    @Override
    public final GetProperty getProperties()
    {
        return this.props;
    }

    @Override
    public final boolean skipSorting()
    {
        return this.skipSorting;
    }

    @Override
    public final ActiveStatusFilter getStatusFilter()
    {
        return this.statusFilter;
    }

    @Override
    public final boolean canAdministerOnly()
    {
        return this.canAdministerOnly;
    }

    @Override
    public final Predicate<? super T> getCustomFilter()
    {
        return this.customFilter;
    }

    @Override
    public final Set<M> getMatchFields()
    {
        return this.matchFields;
    }
}
