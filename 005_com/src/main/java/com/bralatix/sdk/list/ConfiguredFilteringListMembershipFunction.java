/*
 * Restricts list membership to entries matching a configured search expression, wrapping a
 * delegate ListMembershipFunction loaded from the delegate namespace. setConfiguration must run
 * before any other call: it stores the configuration, loads the delegate through
 * AbstractConfiguredListType.loadConfiguredListMembershipFunction, and wraps the search text in a
 * SearchExpressionFilter. Member listing narrows the journal request with that search and draws
 * entries from the delegate's members. Membership lookups, modification checks and modifications
 * go straight to the delegate. The parsed expression is cached in each context's shared data,
 * keyed by the filter.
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
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

@Beta
public final class ConfiguredFilteringListMembershipFunction extends FilteringListMembershipFunction implements Configurable {

   /**
    * Namespace whose settings choose and configure the wrapped ListMembershipFunction.
    */
   private static final String PROP_NAMESPACE_DELEGATE = "delegate";

   /**
    * Property holding the infix search text that members must match; validateConfiguration
    * requires it.
    */
   private static final String PROP_NAME_SEARCH = "search";

   /**
    * Simple Predicate to screen entries matching a search expression.
    */
   private static final class SearchExpressionFilter implements Predicate<Entry> {

      /**
       * Raw, unparsed search text; it is the filter's whole identity.
       */
      private final String searchExprText;

      public SearchExpressionFilter(final String searchExprText) {
         this.searchExprText = searchExprText;
      }

      /**
       * Filters are equal exactly when their texts are equal, so two filters with the same text
       * share one cached expression in a context's shared data.
       */
      @Override
      public final boolean equals(final Object other) {
         if (!(other instanceof SearchExpressionFilter otherAcceptor)) {
            return false;
         }
         if (Objects.equals(this.searchExprText, otherAcceptor.searchExprText)) {
            return true;
         }
         return false;
      }

      @Override
      public final int hashCode() {
         return Objects.hash(this.searchExprText);
      }

      @Override
      public final String toString() {
         return searchExprText;
      }

      @Override
      public final boolean test(final Entry entry) {
         // Evaluates the entry against the expression cached for the entry's own context, parsing
         // it on first use there.
         return getSearchExpression(entry.getContext()).test(entry);
      }

      public final SearchExpression getSearchExpression(final Context context) {
         // Uses this filter as the shared-data key, building the expression with
         // searchExpressionCreator only when none is stored yet.
         return context.getSharedData().getOrCreateAndPutSoft(this, SearchExpression.class,
               searchExpressionCreator(context));
      }

      // Falls back to a no-op expression when the text is blank or invalid.
      private final Supplier<SearchExpression> searchExpressionCreator(final Context context) {
         return () -> {
            if (StringUtils.isNotBlank(searchExprText)) {
               try {
                  // Parses the text as an infix expression with no project scope.
                  return context.getSdkFactory().createInfixExpression(searchExprText, 2, (Project) null,
                        context);
               } catch (final InvalidSearchException e) {
                  // The parse failure is logged rather than thrown, so configuration still
                  // succeeds and the no-op expression below is used.
                  Debug.logWarning(Debug.lists, e, "Invalid search expression '" + searchExprText + "' for list membership function");
               }
            }
            return context.getSdkFactory().createNoOpSearchExpression(context);
         };
      }

   }

   /**
    * Creates an instance whose members must match the given index type.
    */
   public static final ConfiguredFilteringListMembershipFunction getInstanceForRequiredMemberEntryCustomType(
         final String requiredIndexTypeForMemberEntry) {
      final ConfiguredFilteringListMembershipFunction ret = new ConfiguredFilteringListMembershipFunction();
      final Map<String, String> propMap = new LinkedHashMap<>();
      final GetPutProperty props = SimpleProperties.asGetPutProperty(propMap);
      props.putBooleanProperty("default", true);
      // For example, a type name of task gives the search text x(task).
      props.putProperty(PROP_NAME_SEARCH, "x(" + requiredIndexTypeForMemberEntry + ")");
      // The delegate namespace gets no class property, so the delegate becomes
      // ListMembershipFunction.DEFAULT.
      ret.setConfiguration(ServerConfiguration.getInstance().createConfiguration("", ImmutableMap.copyOf(propMap)));
      return ret;
   }

   /**
    * Configuration last passed to setConfiguration, returned unchanged by getConfiguration.
    */
   private volatile Configuration config;

   /**
    * Supplies candidate members and handles every lookup and modification; set only by
    * setConfiguration.
    */
   private volatile ListMembershipFunction delegate;

   private volatile SearchExpressionFilter search;

   @Override
   protected final boolean isEligibleToBeMember(final Entry entry) {
      // Screens one entry against the search; search is null until setConfiguration has run.
      return this.search.test(entry);
   }

   @Override
   public final boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) {
      // Only the presence of the search property is checked; the delegate namespace and the
      // expression's syntax are not validated here.
      return ConfiguredElement.requireProperty(PROP_NAME_SEARCH, config, errorStream);
   }


   @Override
   public final void setConfiguration(final Configuration config) {
      // Each call reloads the delegate and rebuilds the filter from scratch, replacing earlier
      // settings.
      this.config = config;
      this.delegate = AbstractConfiguredListType
            .loadConfiguredListMembershipFunction(config.getNamespace(PROP_NAMESPACE_DELEGATE));
      this.search = new SearchExpressionFilter(config.getProperty(PROP_NAME_SEARCH));
   }

   @Override
   public final Configuration getConfiguration() {
      return config;
   }

   @Override
   public boolean checkModifyMembersQ(final Context context, final ListContext list) {
      // Permission to modify is decided entirely by the delegate; the search plays no part.
      return this.delegate.checkModifyMembersQ(context, list);
   }

   @Override
   public void checkModifyMembersX(final Context context, final ListContext list) throws AuthenticationException {
      this.delegate.checkModifyMembersX(context, list);
   }

   @Override
   protected final boolean modifyJournalRequestForGetMembers(final ListContext list, final JournalRequest jreq) {
      // Combines the search with any search already on the request as a conjunction, or sets it
      // when none exists, then marks searching active.
      jreq.addConjunctionOrSetSearch(this.search.getSearchExpression(jreq.getContext()));
      jreq.setSearchActive(true);
      return true;
   }

   @Override
   protected final Function<CJournalRequest, EntryIterator> getMembersProvider(final ListContext list, final Context context) {
      // Fetches all of the delegate's members for the given request; the context argument is not
      // used.
      return jrequest -> this.delegate.getMembers(list, jrequest).getAllEntries();
   }

   @Override
   protected Set<ListContext> getMemberOfEntryListsImpl(final ListType type, final Entry entry) {
      // Lookups of the lists an entry belongs to go straight to the delegate without applying the
      // search, as do the project and user variants below.
      return this.delegate.getMemberOfEntryLists(type, entry);
   }

   @Override
   protected ListChanges getMemberOfEntryListChangesImpl(final ListType type, final Entry entry,
         final Collection<? extends LabelName> addedLabelNames, final Collection<? extends LabelName> removedLabelNames) {
      return this.delegate.getMemberOfEntryListChanges(type, entry, addedLabelNames, removedLabelNames);
   }

   @Override
   protected Set<ListContext> getMemberOfProjectListsImpl(final ListType type, final Entry entry,
         final Project project) {
      return this.delegate.getMemberOfProjectLists(type, entry, project);
   }

   @Override
   protected Set<ListContext> getMemberOfUserListsImpl(final ListType type, final Entry entry, final User user) {
      return this.delegate.getMemberOfUserLists(type, entry, user);
   }

   @Override
   protected void modifyMembersImpl(final Context context, final ListContext list, final Set<? extends Entry> add,
         final Set<? extends Entry> remove) throws SubmitException, AdminOperationException, AuthenticationException {
      // Changes pass to the delegate unfiltered, so added entries are not tested against the
      // search here.
      this.delegate.modifyMembers(context, list, add, remove);
   }

}
