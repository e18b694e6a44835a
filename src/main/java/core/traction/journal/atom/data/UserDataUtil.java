/*
 * Static helpers for user search: building single-field queries, running them through the engine's
 * user data service, and scoring candidate users locally. Local scoring flows through
 * getResultProvider and getScoredHitProvider. getCandidateHitProvider chooses either an exact
 * single-field provider or a suggestion provider, and getBooster adjusts scores by user.
 * findUsersIteratively and findForSingleUser keep only results with a positive score, and
 * createUserHitProvider adapts the same scoring to SDK User objects.
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SimpleUserQuery;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.search.UserQueryMatchField;
import com.bralatix.sdk.search.unified.CandidateHit;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.ScoredHitProviders;
import com.bralatix.sdk.search.unified.ScoredResult;
import com.bralatix.sdk.search.unified.ScoringBoosts;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.MultiTimer;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntBiFunction;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.TractionUser;

public final class UserDataUtil {

   private UserDataUtil() {}

   /**
    * The service returns scored results that are unwrapped to their User_ atoms. The query's
    * custom filter is applied afterwards on the lazy stream.
    */
   public static final Stream<User_> findUsers(final UserDataQuery query, final Timer timer) {
      Stream<User_> results = Engine.admin.getUserManager().getUserDataService().findUsers(query, timer)
         .map(result -> result.getResult().getAtom());
      final Predicate<? super com.bralatix.sdk.User> customFilter = query.getUserQuery().getCustomFilter();
      if (customFilter != null)
         results = results.filter(customFilter);
      return results;
   }// findUsers

   /**
    * A max result count of -1 means unlimited, because findUsersIteratively applies a limit only
    * when the maximum is zero or more. Only active users match, and admin rights are not forced.
    */
   public static final UserDataQuery getUnlimitedSingleFieldActiveUserDataQuery(final Context context,
                                                                                final String queryText,
                                                                                final TextSearchMatchType matchType,
                                                                                final UserQueryMatchField field,
                                                                                final boolean forceAllowAccessAddressBook,
                                                                                final Predicate<? super User> customFilter) {
      final UserQuery sdkQuery =
         SimpleUserQuery.createInstance(context, queryText, matchType, Collections.singleton(field), -1,
            SimpleProperties.emptyGetProperty(), false, ActiveStatusFilter.ACTIVE, false, customFilter);
      return SimpleUserDataQuery.createInstance(sdkQuery, false, forceAllowAccessAddressBook);
   }// getUnlimitedSingleFieldActiveUserDataQuery

   public static final UserDataQuery getUnlimitedSingleFieldInternalUserDataQuery(final String queryText,
                                                                                  final TextSearchMatchType matchType,
                                                                                  final UserQueryMatchField field) {
      // Uses a null context and forces both admin rights and address-book access, so
      // principal-encoding searches are allowed.
      return getUnlimitedSingleFieldUserDataQuery(null, queryText, matchType, field, true, true);
   }// getUnlimitedSingleFieldInternalUserDataQuery

   public static final UserDataQuery getUnlimitedSingleFieldUserDataQuery(final Context context,
                                                                          final String queryText,
                                                                          final TextSearchMatchType matchType,
                                                                          final UserQueryMatchField field,
                                                                          final boolean forceAdmin,
                                                                          final boolean forceAllowAccessAddressBook) {
      // Uses the EITHER status filter, so both active and inactive users match, and no custom
      // filter.
      final UserQuery sdkQuery =
         SimpleUserQuery.createInstance(context, queryText, matchType, Collections.singleton(field), -1,
            SimpleProperties.emptyGetProperty(), false, ActiveStatusFilter.EITHER, false, null);
      return SimpleUserDataQuery.createInstance(sdkQuery, forceAdmin, forceAllowAccessAddressBook);
   }// getUnlimitedSingleFieldUserDataQuery

   /**
    * Lazily filters by status, scores each candidate and drops results without a positive score.
    * It then keeps at most the maximum result count when that is zero or more. Results stay in
    * input order and are not sorted by score: with a maximum of 3, the first three positive hits
    * in stream order are returned.
    */
   public static final <D extends UserData> Stream<ScoredResult<DataWithAtom<D, User_>>>
   findUsersIteratively(final UserDataQuery query, final Stream<D> searchUsers) {
      final Stream<DataWithAtom<D, User_>> candidates = candidates(query, searchUsers);
      final Function<? super DataWithAtom<D, User_>, ScoredResult<DataWithAtom<D, User_>>> toResult = getResultProvider(query);
      Stream<ScoredResult<DataWithAtom<D, User_>>> results = candidates
         .map(toResult)
         .filter(result -> {
            final ScoredHit hit = result.getScoredHit();
            return hit.hasPositiveScore();
         });
      final int max = query.getUserQuery().getMaxResults();
      if (max >= 0)
         results = results.limit(max);
      return results;
   }// findUsersIteratively

   private static final <D extends UserData> Stream<DataWithAtom<D, User_>> candidates(final UserDataQuery query,
                                                                                      Stream<D> searchUsers) {
      final ActiveStatusFilter activeFilter = query.getUserQuery().getStatusFilter();
      // EITHER skips the filter step entirely; any other filter is applied as a predicate over the
      // user data.
      if (activeFilter != ActiveStatusFilter.EITHER)
         searchUsers = searchUsers.filter(activeFilter);
      return searchUsers.map(UserDataWithAtom::new);
   }// candidates

   /**
    * Returns null when the user fails the status filter or its score is not positive.
    */
   public static final <D extends UserData> ScoredResult<DataWithAtom<D, User_>> findForSingleUser(final UserDataQuery query,
                                                                                                   final User_ single, final D userData) {
      final DataWithAtom<D, User_> dataWithAtom = new UserDataWithAtom<>(userData, single);
      if (!query.getUserQuery().getStatusFilter().test(dataWithAtom.getData()))
         return null;
      final Function<? super DataWithAtom<D, User_>, ScoredResult<DataWithAtom<D, User_>>> p = getResultProvider(query);
      final ScoredResult<DataWithAtom<D, User_>> result = p.apply(dataWithAtom);
      if (result.getScoredHit().hasPositiveScore())
         return result;
      return null;
   }// findForSingleUser

   public static Function<? super User, ScoredHit> createUserHitProvider(final UserDataQuery query,
                                                                         final GetProperty sourceQueryProps) {
      final Function<? super DataWithAtom<UserData, User_>, ScoredHit> impl = getScoredHitProvider(query,
         sourceQueryProps);
      // A null provider, which occurs for non-admin principal-encoding searches, is replaced by
      // the default miss provider, so every user misses.
      if (impl == null) return ScoredHitProviders.DEFAULT_MISS_PROVIDER;
      return user -> impl.apply(new UserDataWithAtom<>((User_) user));
   }// createUserHitProvider

   public static final <D extends UserData> Function<? super DataWithAtom<D, User_>, ScoredResult<DataWithAtom<D, User_>>>
   getResultProvider(final UserDataQuery query) {
      // Falls back to the default miss provider under the same null case as createUserHitProvider,
      // so the returned function never applies a null provider.
      final Function<? super DataWithAtom<D, User_>, ScoredHit> hitProvider =
         ObjectUtils.getIfNull(
            getScoredHitProvider(query, query.getUserQuery().getProperties()),
            ScoredHitProviders.DEFAULT_MISS_PROVIDER);
      return dataWithAtom -> new ScoredResult<>(dataWithAtom, hitProvider.apply(dataWithAtom));
   }// getResultProvider

   public static final Stream<User_> findUsersByEmail(final Context context, final String emailAddress,
                                                      final boolean requireExactMatch,
                                                      final boolean forceAllowAccessAddressBook) {
      // An exact match is used when requireExactMatch is true, otherwise an in-order contains
      // match. The search covers any email address field of active users only, and its time is
      // recorded under both the meter and the stats counter.
      return findUsers(getQueryForEmailSearch(context, emailAddress, requireExactMatch, forceAllowAccessAddressBook, null),
         MultiTimer.forMeterAndStatsCounter(Meter.searchFindUserByEmail, Stats.searchEmailAddresses));
   }// findUsersByEmail

   private static final UserDataQuery getQueryForEmailSearch(final Context context,
                                                             final String emailAddress,
                                                             final boolean exactMatchOnly,
                                                             final boolean forceAllowAccessAddressBook,
                                                             final Predicate<? super User> customFilter) {
      return UserDataUtil.getUnlimitedSingleFieldActiveUserDataQuery(
         context,
         emailAddress,
         (exactMatchOnly ? TextSearchMatchType.EXACT : TextSearchMatchType.CONTAINS_IN_ORDER),
         UserQueryMatchField.EMAIL_ADDRESS_ANY,
         forceAllowAccessAddressBook,
         customFilter);
   }// getQueryForEmailSearch

   private static final <D extends UserData> Function<? super DataWithAtom<D, User_>, ScoredHit>
   getScoredHitProvider(final UserDataQuery query,
                        final GetProperty otherQueryProps) {
      // Without real query text, every entry receives the same fixed minimal hit, and candidate
      // matching is skipped.
      if (!query.getUserQuery().hasRealText())
         return entry -> ScoredHitProviders.SCORED_HIT_NO_QUERY_TEXT_MATCH_MINIMAL;
      final Function<? super DataWithAtom<D, User_>, Collection<CandidateHit<DataWithAtom<D, User_>>>> candidateHits =
         getCandidateHitProvider(query);
      // Returns null here so that callers can substitute the default miss provider.
      if (candidateHits == null) return null;
      return ScoredHitProviders.getBestFieldMatchHitProvider(
         candidateHits,
         ScoredHitProviders.DEFAULT_MISS,
         getBooster(query, otherQueryProps));
   }// getScoredHitProvider

   private static final <D extends UserData> Function<? super DataWithAtom<D, User_>, Collection<CandidateHit<DataWithAtom<D, User_>>>>
   getCandidateHitProvider(final UserDataQuery query) {
      final UserQuery sdkQuery = query.getUserQuery();
      final Context context = sdkQuery.getContext();
      final Set<UserQueryMatchField> fields = sdkQuery.getMatchFields();
      // Only a single-field EXACT query uses the exact provider; multiple fields or any other
      // match type fall through to the suggestion provider.
      if (fields.size() == 1 && sdkQuery.getMatchType() == TextSearchMatchType.EXACT) {
         final UserQueryMatchField onlyField = fields.iterator().next();
         // Exact principal-encoding lookups require admin rights; without them no provider is
         // built.
         if (onlyField.equals(UserQueryMatchField.PRINCIPAL_ENCODING) && !query.canAdmin())
            return null;
         return UserDataSingleExactCandidateHitProvider.createInstance(context, sdkQuery.getText(),
            sdkQuery.getAltText(),
            onlyField);
      } else {
         return UserDataSuggestionCandidateHitProvider.createInstance(query);
      }
   }// getCandidateHitProvider

   private static final <D extends UserData> ToIntBiFunction<? super DataWithAtom<D, User_>, Integer>
   getBooster(final UserDataQuery query, final GetProperty otherQueryProps) {
      final UserQuery sdkQuery = query.getUserQuery();
      final ToIntBiFunction<? super User, Integer> userBooster =
         ScoringBoosts.getUserHitBooster(sdkQuery, otherQueryProps, sdkQuery.getStatusFilter());
      // Ignores the user data and boosts using only the SDK User atom and the current score.
      return (dataWithAtom, score) -> userBooster.applyAsInt(dataWithAtom.getAtom(), score);
   }// getBooster

   public static final <D extends UserData> UserDataInterpreter
   dataInterpreter(final DataWithAtom<D, User_> dataWithAtom) {
      return UserDataInterpreter.getInstance(dataWithAtom.getData());
   }// dataInterpreter

   public static final String getUserPrincipalEncoding(final UserData data) {
      final String encoding = data.getPrincipalEncoding();
      // A blank encoding (null, empty or whitespace only) is replaced by one derived from the user
      // id.
      if (StringUtils.isBlank(encoding))
         return TractionUser.getEncodingForId(data.getId());
      else
         return encoding;
   }// getUserPrincipalEncoding
}
