/*
 * Builds a list membership function from configuration that narrows another function's members
 * with a search expression. The constructor loads the delegate from the "delegate" namespace
 * through AbstractConfiguredListType's loader and requires a non-blank "search" property. Member
 * retrieval adds that search to the journal request and reads members from the delegate.
 * Modify-member checks, membership edits and lookups of which lists hold an entry are passed
 * straight to the delegate. The search text is compiled lazily and cached in each Context's shared
 * data, with the nested filter serving as the cache key. The static factory builds such a function
 * over the default delegate, filtered to a given custom index type.
 */
package com.bralatix.sdk.list;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configurable;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Filters the list membership for lists of this type with the search criteria from the
 * {@link #PROP_NAME_SEARCH} configuration, and employs a delegate
 * {@link ListMembershipFunction} to load the actual list membership.
 */
@Beta
public final class ConfiguredFilteringListMembershipFunction
    extends FilteringListMembershipFunction
    implements Configurable
{
    /**
     * The delegate's own configuration is nested here. For example, "delegate.default" = true
     * selects ListMembershipFunction.DEFAULT.
     */
    private static final String PROP_NAMESPACE_DELEGATE = "delegate";
    private static final String PROP_NAME_SEARCH = "search";

    /**
     * A {@link Predicate} for a {@link Context}-specific {@link SearchExpression}.
     */
    private static final class SearchExpressionFilter
        implements Predicate<Entry>
    {
        /**
         * Only the raw text is kept. The compiled expression depends on a Context, so it is built
         * and cached per Context.
         */
        private final String searchExprText;

        public SearchExpressionFilter(String searchExprText)
        {
            this.searchExprText = searchExprText;
        }

        @Override
        public final boolean equals(Object other)
        {
            // Equality and hashCode depend only on the search text. Two filters with the same text
            // therefore act as the same key in a Context's shared data and reuse one compiled
            // expression.
            if (other instanceof SearchExpressionFilter otherAcceptor) {
                if (Objects.equals(this.searchExprText, otherAcceptor.searchExprText)) {
                    return true;
                }
                return false;
            }
            return false;
        }

        @Override
        public final int hashCode()
        {
            return Objects.hash(this.searchExprText);
        }

        @Override
        public final String toString()
        {
            return this.searchExprText;
        }

        @Override
        public final boolean test(Entry entry)
        {
            // The expression is taken from the entry's own Context, so the entry is judged under
            // the context it was loaded in.
            return getSearchExpression(entry.getContext()).test(entry);
        }

        public final SearchExpression getSearchExpression(Context context)
        {
            // The filter itself, together with SearchExpression.class, forms the lookup key. The
            // supplier runs only when nothing is stored yet.
            return context.getSharedData().getOrCreateAndPutSoft(
                    this,
                    SearchExpression.class,
                    searchExpressionCreator(context));
        }

        private final Supplier<SearchExpression> searchExpressionCreator(Context context)
        {
            return () -> {
                // we ensure that the search expression for the filter is cached on
                // the context object so that repeated evaluations of this filter
                // don't incur avoidable creation overhead.
                if (StringUtils.isNotBlank(this.searchExprText)) {
                    try {
                        return context.getSdkFactory().createInfixExpression(
                                this.searchExprText,
                                2,
                                (Project)null);
                    } catch (InvalidSearchException e) {
                        // Invalid search text is logged, and the code falls through to a no-op
                        // expression, so evaluation does not fail with an exception.
                        Debug.logWarning(Debug.lists,
                                e,
                                "Invalid search expression '" //$NON-NLS-1$
                                + this.searchExprText
                                + "' for list membership function"); //$NON-NLS-1$
                    }
                }
                return context.getSdkFactory().createNoOpSearchExpression();
            };
        }
    }

    /**
     * Creates an instance that only accepts member entries matching
     * {@code requiredIndexTypeForMemberEntry}, delegating to the default list membership
     * function.
     *
     * @param requiredIndexTypeForMemberEntry The custom index type that must be present on
     *      entries considered for membership.
     * @return A new {@link ConfiguredFilteringListMembershipFunction}. Will never be
     *      {@code null}.
     */
    public final static ConfiguredFilteringListMembershipFunction
        getInstanceForRequiredMemberEntryCustomType(
            String requiredIndexTypeForMemberEntry
            )
    {
        // The properties are collected in a mutable insertion-ordered map and then copied into an
        // immutable one for the Configuration.
        final Map<String, String> propMap = new LinkedHashMap<>();
        final GetPutProperty props = SimpleProperties.asGetPutProperty(propMap);
        // The delegate namespace receives default=true, so the loader returns
        // ListMembershipFunction.DEFAULT as the delegate.
        props.putBooleanProperty(PROP_NAMESPACE_DELEGATE + ".default", true);

        // Example: the type "task" produces the search text "x(task)".
        props.putProperty(PROP_NAME_SEARCH, "x(" + requiredIndexTypeForMemberEntry + ")");

        return new ConfiguredFilteringListMembershipFunction(
                SimpleProperties.asConfiguration(
                        ImmutableMap.copyOf(propMap),
                        requiredIndexTypeForMemberEntry));
    }

    //---------------------- NON-STATIC IMPLEMENTATION STUFF -----------------------------------

    private final Configuration config;
    /**
     * Never null: the loader returns a function or throws a ConfigurationException, so a bad
     * delegate configuration fails at construction.
     */
    private final ListMembershipFunction delegate;
    /**
     * getRequiredNonBlankProperty makes a missing or blank "search" fail at construction, not at
     * the first member query.
     */
    private final SearchExpressionFilter search;

    public ConfiguredFilteringListMembershipFunction(Configuration config)
    {
        // Kept so that getConfiguration returns exactly the configuration this instance was built
        // from.
        this.config = config;

        // preload/test the delegate
        this.delegate = AbstractConfiguredListType.loadConfiguredListMembershipFunction(
                config.getNamespace(PROP_NAMESPACE_DELEGATE));

        // preload/test the search
        this.search = new SearchExpressionFilter(
                ConfiguredElement.getRequiredNonBlankProperty(config, PROP_NAME_SEARCH));
    }

    @Override
    protected final boolean isEligibleToBeMember(Entry entry)
    {
        // The per-entry test evaluates the cached search expression in the entry's context.
        return search.test(entry);
    }

    @Override
    public final Configuration getConfiguration()
    {
        return this.config;
    }

    @Override
    public boolean checkModifyMembersQ(Context context, ListContext list)
    {
        // Permission to modify members is decided wholly by the delegate. The search filter does
        // not take part.
        return this.delegate.checkModifyMembersQ(context, list);
    }

    @Override
    public void checkModifyMembersX(Context context, ListContext list)
        throws AuthenticationException
    {
        this.delegate.checkModifyMembersX(context, list);
    }

    @Override
    protected final boolean modifyJournalRequestForGetMembers(
            ListContext list,
            JournalRequest jreq)
    {
        // The search is combined with any search already on the request, or set if there is none,
        // and searching is then switched on. The journal therefore applies the filter when the
        // request is run.
        jreq.addConjunctionOrSetSearch(
            search.getSearchExpression(jreq.getContext()));

        jreq.setSearchActive(true);

        return true;
    }

    @Override
    protected final Function<CJournalRequest, EntryIterator> getMembersProvider(
            ListContext list, Context context)
    {
        // Returns a lazy provider. The delegate is only asked for members, and all its entries are
        // iterated, when the function is applied to a request.
        return jrequest ->
                this.delegate.getMembers(list, jrequest).getAllEntries();
    }

    @Override
    protected Set<ListContext> getMemberOfEntryListsImpl(
            ListType type, Entry entry)
    {
        // Which entry lists hold the entry is answered by the delegate alone.
        return this.delegate.getMemberOfEntryLists(type, entry);
    }

    @Override
    protected ListChanges getMemberOfEntryListChangesImpl(
            ListType type, Entry entry,
            Collection<? extends LabelName> addedLabelNames,
            Collection<? extends LabelName> removedLabelNames)
    {
        // Membership changes caused by label edits are computed entirely by the delegate.
        return this.delegate.getMemberOfEntryListChanges(
                type,
                entry,
                addedLabelNames,
                removedLabelNames);
    }

    @Override
    protected Set<ListContext> getMemberOfProjectListsImpl(
            ListType type, Entry entry,
            Project project)
    {
        return this.delegate.getMemberOfProjectLists(type, entry, project);
    }

    @Override
    protected Set<ListContext> getMemberOfUserListsImpl(
            ListType type, Entry entry,
            User user)
    {
        return this.delegate.getMemberOfUserLists(type, entry, user);
    }

    @Override
    protected void modifyMembersImpl(
            Context context,
            ListContext list,
            Set<? extends Entry> add,
            Set<? extends Entry> remove)
        throws SubmitException,
            AdminOperationException,
            AuthenticationException
    {
        // Additions and removals are written by the delegate.
        this.delegate.modifyMembers(context, list, add, remove);
    }
}
