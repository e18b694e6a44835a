/*
 * Runs a user search for the client and turns the hits into client User objects. get() builds the
 * query from the request parameters. The query comes with a property bag that answers named
 * settings from those parameters, and get() also parses the email addresses in the query text.
 * allMatches() then reads existing-user results, either from the one query or from exact and
 * per-address sub-queries joined without duplicates. When directory users are requested, it merges
 * those results by score with directory results. Each returned stream is cut to the query's
 * maximum result count.
 */
package com.bralatix.gwt.traction.server;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.rpc.query.UserQueryOptions;
import com.bralatix.gwt.traction.client.rpc.query.UserQueryParameters;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.config.SearchFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.UserQueryMatchField;
import com.bralatix.sdk.search.unified.ForwardingUnifiedSearchQuery;
import com.bralatix.sdk.search.unified.MergedScoredResultsIterator;
import com.bralatix.sdk.search.unified.ScoredResultIterator;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchResultConvertingIterator;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;

import tsi.auth.AuthProvider;
import tsi.sdk.view.EmailCompleter;

@Beta
public final class FindUsers implements GwtUnifiedSearch<User, com.bralatix.gwt.traction.client.User, UserQueryParameters, UserQueryOptions>
{
   /**
    * Passed as the third argument when existing-user results are converted; directory results pass
    * 0 in that position instead.
    */
   private static final int EXISTING_USER_MATCH_BONUS = 5;

   /**
    * Built once in get() and shared by every search here; sub-queries from createSubQuery reuse it
    * for everything but their text.
    */
   private final UnifiedSearchQuery query;
   private final UserQueryParameters params;
   /**
    * Copied from the options at construction; it decides in allMatches whether directory results
    * are merged in.
    */
   private final boolean includeDirectoryUsers;
   /**
    * Addresses parsed from the query text. When null, the plain query runs against the user
    * source; otherwise each address drives its own lookups.
    */
   private final List<EmailAddress> searchSdkAddresses;

   /**
    * A LinkedHashSet keeps the user source first and the directory source second; the directory
    * source is added only when directory users are requested. The ordered set goes to the adapter
    * together with the parameter-backed properties.
    */
   private static final UnifiedSearchQuery getUnifiedSearchQuery(Context context, UserQueryParameters params)
   {
      SequencedSet<UnifiedSearchSource<?>> sourceSet = new LinkedHashSet<>();
      sourceSet.add(search().getUsersSearchSource());
      if (params.options.includeDirectoryUsers)
      {
         sourceSet.add(search().getDirectoryUsersSearchSource());
      }
      return new AtomQueryParametersToUnifiedSearchQueryAdapter<>(context, params, sourceSet, getQueryParametersGetProperty(params));
   }

   private static final GetProperty getQueryParametersGetProperty(UserQueryParameters params)
   {
      // Every lookup is computed from params at call time rather than stored, so values reflect
      // the parameters object when they are read.
      return new GetProperty()
      {
         @Override
         public final String toString()
         {
            // Renders the properties as {name=value,...} in getPropertyNames order. Only the
            // opening brace is present before the first entry, so the length check puts a comma
            // before every entry but the first; null values print as null.
            final StringBuilder ret = new StringBuilder();
            ret.append('{');
            for (final String name : getPropertyNames())
            {
               if (ret.length() > 1) ret.append(',');
               ret.append(name);
               ret.append('=');
               ret.append(getProperty(name));
            }
            ret.append('}');
            return ret.toString();
         }

         @Override
         public final String getProperty(String name)
         {
            return switch(name)
            {
               case "users_include" -> getIncludeUsersSpec();
               // Joins the fields chosen by getUserQueryMatchFields with commas, so this property
               // and the address parsing in getSearchEmailAddresses follow the same choice.
               case "users_fields" -> StringUtil.join(getUserQueryMatchFields(params),',');
               case "users_require_email_address", "directory_users_require_email_address" -> NativeTypeConversion.booleanToString(params.options.requireEmailAddress);
               // The match type is fixed for every request, whatever the options say.
               case "users_matchtype" -> "containsinorder";
               case "users_project_members_scope" -> getProjectMembersScopeIdsSpec();
               case "users_goal_members_scope" -> getGoalMembersScopeIdsSpec();
               case "directory_users_lookup_type" -> getDirectoryUsersLookupType().name();
               // Fixed to the boolean string for true regardless of the options.
               case "directory_users_exclude_existing_accounts" -> NativeTypeConversion.booleanToString(true);
               // Unknown or null names yield null.
               case null, default -> null;
            };
         }

         @Override
         public final Set<String> getPropertyNames()
         {
            // Lists the same nine keys the switch answers. A key added to one must be added to the
            // other, or toString and callers that enumerate names will miss it.
            return ImmutableSet.of(
               "users_include",
               "users_fields",
               "users_require_email_address",
               "users_matchtype",
               "users_goal_members_scope",
               "users_project_members_scope",
               "directory_users_lookup_type",
               "directory_users_require_email_address",
               "directory_users_exclude_existing_accounts"
            );
         }

         private final String getIncludeUsersSpec()
         {
            // includeInactive selects all users; otherwise only active ones.
            if (params.options.includeInactive)
            {
               return "all";
            }
            else
            {
               return "active";
            }
         }

         private final String getProjectMembersScopeIdsSpec()
         {
            if (params.queryContext.currentProjects == null) return null; // Fast-fail if null
            // Joins the current project ids with commas, e.g. projects 3 and 7 give 3,7; a null
            // project list leaves the property null.
            return StringUtil.join(params.queryContext.currentProjects.stream()
               .mapToInt(Project::getId)
               .mapToObj(NativeTypeConversion::intToString),
              ','
            );
         }

         private final String getGoalMembersScopeIdsSpec()
         {
            if (params.queryContext.currentGoalId == null) return null; // Fast-fail if null
            // The goal scope is the string from getFqid of the current goal, or null when there is
            // no current goal.
            return params.queryContext.currentGoalId.getFqid();
         }

         private final PrincipalType.LookupType getDirectoryUsersLookupType()
         {
            // EMAIL lookup applies only when directory users are included and other email
            // addresses are searched; any other combination uses USER.
            return (params.options.includeDirectoryUsers && params.options.searchOtherEmailAddresses ? PrincipalType.LookupType.EMAIL : PrincipalType.LookupType.USER);
         }
      };
   }

   private static final Set<UserQueryMatchField> getUserQueryMatchFields(UserQueryParameters params)
   {
      // Both branches match user name and display name; the flag only chooses between any email
      // address and the preferred one.
      if (params.options.searchOtherEmailAddresses)
      {
         return EnumSet.of(
            UserQueryMatchField.USER_NAME,
            UserQueryMatchField.DISPLAY_NAME,
            UserQueryMatchField.EMAIL_ADDRESS_ANY
         );
      }
      else
      {
         return EnumSet.of(
            UserQueryMatchField.USER_NAME,
            UserQueryMatchField.DISPLAY_NAME,
            UserQueryMatchField.EMAIL_ADDRESS_PREFERRED
         );
      }
   }

   public static final FindUsers get(Context context, UserQueryParameters params)
   {
      // The directory flag is copied out of params here, and the email addresses are parsed once,
      // before any search runs.
      return new FindUsers(
         getUnifiedSearchQuery(context, params),
         params,
         params.options.includeDirectoryUsers,
         getSearchEmailAddresses(params)
      );
   }

   private static final SearchFactory search()
   {
      return ServerConfiguration.getInstance().getSearchFactory();
   }

   private FindUsers(
      UnifiedSearchQuery query,
      UserQueryParameters params,
      boolean includeDirectoryUsers,
      List<EmailAddress> searchSdkAddresses
   )
   {
      this.query = query;
      this.params = params;
      this.includeDirectoryUsers = includeDirectoryUsers;
      this.searchSdkAddresses = searchSdkAddresses;
   }

   @Override
   public final String toString()
   {
      return "FindUsers using " + query;
   }

   @Override
   public final Iterator<com.bralatix.gwt.traction.client.User> allMatches()
   {
      return (includeDirectoryUsers ? mergedMatches() : userMatches());
   }

   @Override
   public final UnifiedSearchQuery getQuery()
   {
      return query;
   }

   @Override
   public final Function<? super UnifiedSearchResult<? extends User>, com.bralatix.gwt.traction.client.User> getResultToGwtObject(Context context)
   {
      // The context argument is not used; the converter is built from the stored query.
      return UnifiedSearch2GwtUtil.userSearchResult2User(query);
   }

   @Override
   public final UserQueryParameters getOriginalParameters()
   {
      return params;
   }

   private final Iterator<com.bralatix.gwt.traction.client.User> userMatches()
   {
      // Caps the user-only stream at the query's max result count.
      return Iterators.limit(allUserMatches(), query.getMaxResults());
   }

   private final ScoredResultIterator<com.bralatix.gwt.traction.client.User> allUserMatches()
   {
      final Iterator<UnifiedSearchResult<? extends User>> results;
      final UnifiedSearchSource<User> source = search().getUsersSearchSource();
      // Without parsed addresses the whole query goes to the user source. Otherwise results are
      // built per address, and the full query text itself is not searched.
      if (searchSdkAddresses == null)
      {
         results = source.find(query);
      }
      else
      {
         // list keeps results in first-found order. users rejects anyone already added by an
         // earlier address or sub-query, so each user appears once across all addresses.
         final List<UnifiedSearchResult<? extends User>> list = new ArrayList<>();
         final Set<User> users = new HashSet<>();
         for (EmailAddress sdkAddress : searchSdkAddresses)
         {
            // An exact hit skips both inexact sub-queries for that address.
            final boolean found = findExactUserForAddress(source, sdkAddress, list, users);
            if (!found)
            {
               Iterator<UnifiedSearchResult<? extends User>> sub;
               // Searches the bare address with the outer query's settings; only users not seen
               // before are kept.
               sub = source.find(createSubQuery(sdkAddress.getAddress()));
               while (sub.hasNext())
               {
                  final UnifiedSearchResult<? extends User> result = sub.next();
                  final User user = result.getObject();
                  if (users.add(user))
                  {
                     list.add(result);
                  }
               }
               // When the address carries a friendly name, that name is searched as well, so a
               // name-plus-address entry is searched once by address and once by name.
               if (sdkAddress.hasFriendlyName())
               {
                  sub = source.find(createSubQuery(sdkAddress.getFriendlyName()));
                  while (sub.hasNext())
                  {
                     final UnifiedSearchResult<? extends User> result = sub.next();
                     final User user = result.getObject();
                     if (users.add(user))
                     {
                        list.add(result);
                     }
                  }
               }
            }
         }
         results = list.iterator();
      }

      // Both branches feed the same converting iterator, with the query-bound converter and the
      // existing-user bonus.
      return new UnifiedSearchResultConvertingIterator<>(
         results,
         UnifiedSearch2GwtUtil.userSearchResult2User(query),
         EXISTING_USER_MATCH_BONUS
      );
   }

   /**
    * Adds a synthetic result when the address has a friendly name and the current user directory
    * finds a unique account for it. Returns true whenever such an account exists, even if users
    * already held it, so the caller skips inexact searching for that address. Returning false
    * sends the caller to the sub-queries.
    */
   private boolean findExactUserForAddress(
      UnifiedSearchSource<User> source,
      EmailAddress sdkAddress,
      List<UnifiedSearchResult<? extends User>> list,
      Set<User> users
   )
   {
      if (!sdkAddress.hasFriendlyName())
         return false; // Do the more iffy inexact matching if not an exact (friendly name) email address

      final User user = AuthProvider.getCurrentUserDirectory().findUniqueUserByEmailAddress(query.getContext(), sdkAddress.getAddress());
      if (user == null)
         return false; // Do the more iffy inexact matching if not an existing user

      if (users.add(user))
      {
         // The synthetic result is tied to a sub-query on just the address, not the full query
         // text.
         list.add(source.createSyntheticResult(createSubQuery(sdkAddress.getAddress()), user));
      }
      return true;
   }

   private static final List<EmailAddress> getSearchEmailAddresses(UserQueryParameters params)
   {
      // Reuses the field choice behind the users_fields property, so addresses are parsed only
      // when an email field is searched.
      final Set<UserQueryMatchField> searchFields = getUserQueryMatchFields(params);
      if (!searchFields.contains(UserQueryMatchField.EMAIL_ADDRESS_ANY) && !searchFields.contains(UserQueryMatchField.EMAIL_ADDRESS_PREFERRED))
      {
         // Not searching email addresses
         return null;
      }
      return EmailCompleter.getSearchEmailAddresses(params.text);
   }

   /**
    * Returns a query that reports queryText as its text and names the outer query as its delegate,
    * so the request's context, limits and properties still apply.
    */
   private final UnifiedSearchQuery createSubQuery(String queryText)
   {
      return new ForwardingUnifiedSearchQuery()
      {
         @Override
         public final String getText()
         {
            return queryText;
         }

         @Nonnull
         @Override
         protected final UnifiedSearchQuery delegate()
         {
            return query;
         }
      };
   }

   private final ScoredResultIterator<com.bralatix.gwt.traction.client.User> allDirectoryUserMatches()
   {
      // Runs the full query against the directory source, converts hits through the principal
      // converter and passes 0 as the bonus argument.
      return new UnifiedSearchResultConvertingIterator<>(
         search().getDirectoryUsersSearchSource().find(query),
         UnifiedSearch2GwtUtil.principalSearchResult2User(query),
         0
      );
   }

   private final Iterator<com.bralatix.gwt.traction.client.User> mergedMatches()
   {
      // The user stream is listed first and the directory stream second.
      // MergedScoredResultsIterator combines them, and the limit applies to the merged total
      // rather than to each stream.
      final List<ScoredResultIterator<com.bralatix.gwt.traction.client.User>> resultIterators = new ArrayList<>();
      resultIterators.add(allUserMatches());
      resultIterators.add(allDirectoryUserMatches());
      return Iterators.limit(new MergedScoredResultsIterator<>(resultIterators), query.getMaxResults());
   }
}
