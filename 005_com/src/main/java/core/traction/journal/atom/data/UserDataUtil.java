/*
 * Static helpers that build single-field user queries and turn queries into user results, either
 * through the user data service or by scoring a supplied stream of user data in memory. Scoring
 * runs through getResultProvider, getScoredHitProvider, getCandidateHitProvider and getBooster.
 * Candidate hits are produced per field, the best field match becomes the scored hit, and a user
 * booster adjusts its score. The query builders differ only in status filter, custom filter,
 * forced admin and address book flags. The public hit providers replace a missing provider with
 * the default miss provider.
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

    public static final Stream<User_> findUsers(UserDataQuery query,
                                                Timer timer) {
        // The service returns scored results, of which only each user atom is kept. The query's
        // optional custom filter is then applied to those atoms.
        Stream<User_> results = Engine.admin.getUserManager().getUserDataService().findUsers(query, timer).map(result -> result.getResult().getAtom());
        final Predicate<? super User> customFilter = query.getUserQuery().getCustomFilter();
        if (customFilter != null) results = results.filter(customFilter);
        return results;
    }

    public static final UserDataQuery getUnlimitedSingleFieldActiveUserDataQuery(Context context,
                                                                                 String queryText,
                                                                                 TextSearchMatchType matchType,
                                                                                 UserQueryMatchField field,
                                                                                 boolean forceAllowAccessAddressBook,
                                                                                 Predicate<? super User> customFilter) {
        // A maximum of -1 is negative, so findUsersIteratively applies no limit for these queries.
        // Status ACTIVE keeps only active users, and forceAdmin is false.
        final UserQuery sdkQuery = SimpleUserQuery.createInstance(context, queryText, matchType, Collections.singleton(field), -1, SimpleProperties.emptyGetProperty(), false, ActiveStatusFilter.ACTIVE, false, customFilter);
        return SimpleUserDataQuery.createInstance(sdkQuery, false, forceAllowAccessAddressBook);
    }

    public static final UserDataQuery getUnlimitedSingleFieldInternalUserDataQuery(String queryText,
                                                                                 TextSearchMatchType matchType,
                                                                                 UserQueryMatchField field) {
        // Builds a context-less query with forced admin and address book access and status EITHER,
        // so inactive users match too.
        return getUnlimitedSingleFieldUserDataQuery(null, queryText, matchType, field, true, true);
    }

    public static final UserDataQuery getUnlimitedSingleFieldUserDataQuery(Context context,
                                                                           String queryText,
                                                                           TextSearchMatchType matchType,
                                                                           UserQueryMatchField field,
                                                                           boolean forceAdmin,
                                                                           boolean forceAllowAccessAddressBook) {
        // Same shape as the active variant, but with status EITHER and no custom filter.
        final UserQuery sdkQuery = SimpleUserQuery.createInstance(context, queryText, matchType, Collections.singleton(field), -1, SimpleProperties.emptyGetProperty(), false, ActiveStatusFilter.EITHER, false, null);
        return SimpleUserDataQuery.createInstance(sdkQuery, forceAdmin, forceAllowAccessAddressBook);
    }

    /**
     * Don't attempt to use in real time in code
     */
    public static final<D extends UserData> Stream<ScoredResult<DataWithAtom<D,User_>>> findUsersIteratively(UserDataQuery query,
                                                                                       Stream<D> searchUsers) {
        final Stream<DataWithAtom<D,User_>> candidates = candidates(query, searchUsers);
        final Function<? super DataWithAtom<D,User_>, ScoredResult<DataWithAtom<D,User_>>> toResult = getResultProvider(query);
        // Results keep the input stream's order. A candidate is dropped unless its best hit has a
        // positive score, and since the limit is applied after this filter, the maximum counts
        // only real matches.
        Stream<ScoredResult<DataWithAtom<D,User_>>> results = candidates.map(toResult).filter(result -> result.getScoredHit().hasPositiveScore());
        final int max = query.getUserQuery().getMaxResults();
        // A negative maximum, such as the -1 the unlimited builders set, skips the limit.
        if (max >= 0) {
            results = results.limit(max);
        }
        return results;
    }

    private static final<D extends UserData> Stream<DataWithAtom<D,User_>> candidates(UserDataQuery query, Stream<D> searchUsers) {
        final ActiveStatusFilter activeFilter = query.getUserQuery().getStatusFilter();
        // EITHER is skipped rather than applied. Any other filter is used as a predicate on the
        // raw user data before it is wrapped with its atom.
        if (activeFilter != ActiveStatusFilter.EITHER) {
            searchUsers = searchUsers.filter(activeFilter);
        }
        return searchUsers.map(UserDataWithAtom::new);
    }

    /**
     * Scores one already-loaded user. It returns null both when the status filter rejects the data
     * and when the best hit is not positive, so a caller cannot tell these two cases apart.
     */
    public static final<D extends UserData> ScoredResult<DataWithAtom<D,User_>> findForSingleUser(UserDataQuery query, User_ single, D userData) {
        final DataWithAtom<D,User_> dataWithAtom = new UserDataWithAtom<>(userData, single);
        if (!query.getUserQuery().getStatusFilter().test(dataWithAtom.getData())) return null;
        final Function<? super DataWithAtom<D,User_>, ScoredResult<DataWithAtom<D,User_>>> resultProvider = getResultProvider(query);
        final ScoredResult<DataWithAtom<D,User_>> result = resultProvider.apply(dataWithAtom);
        if (result.getScoredHit().hasPositiveScore()) return result;
        return null;
    }

    public static Function<? super User, ScoredHit> createUserHitProvider(UserDataQuery query, GetProperty sourceQueryProps) {
        final Function<? super DataWithAtom<UserData, User_>, ScoredHit> impl = getScoredHitProvider(query, sourceQueryProps);
        // A null provider, as for an exact principal encoding search by a non-admin, becomes the
        // default miss provider, so every user misses.
        if (impl == null) return ScoredHitProviders.DEFAULT_MISS_PROVIDER;
        // Each user passed to the returned function is cast to User_, so any other User
        // implementation fails with a ClassCastException.
        return user -> impl.apply(new UserDataWithAtom<>((User_)user));
    }

    public static final<D extends UserData> Function<? super DataWithAtom<D,User_>, ScoredResult<DataWithAtom<D,User_>>> getResultProvider(UserDataQuery query) {
        // Boosts with the query's own properties, whereas createUserHitProvider takes them from
        // its caller. A null hit provider falls back to the default miss provider.
        final Function<? super DataWithAtom<D,User_>, ScoredHit> hitProvider = ObjectUtils.defaultIfNull(getScoredHitProvider(query, query.getUserQuery().getProperties()), ScoredHitProviders.DEFAULT_MISS_PROVIDER);
        return (dataWithAtom -> new ScoredResult<>(dataWithAtom, hitProvider.apply(dataWithAtom)));
    }

    public static final Stream<User_> findUsersByEmail(Context context, String emailAddress, boolean requireExactMatch, boolean forceAllowAccessAddressBook) {
        // Exact searches use EXACT matching and all others CONTAINS_IN_ORDER, over every address
        // of active users only and with no custom filter. Time is recorded on the email lookup
        // meter and the email stats counter.
        return findUsers(getQueryForEmailSearch(context, emailAddress, requireExactMatch, forceAllowAccessAddressBook, null),
                         MultiTimer.forMeterAndStatsCounter(Meter.searchFindUserByEmail, Stats.searchEmailAddresses));
    }

    private static final UserDataQuery getQueryForEmailSearch(Context context, String emailAddress, boolean exactMatchOnly, boolean forceAllowAccessAddressBook, Predicate<? super User> customFilter) {
        return getUnlimitedSingleFieldActiveUserDataQuery(context,
                                                          emailAddress,
                                                          exactMatchOnly ? TextSearchMatchType.EXACT : TextSearchMatchType.CONTAINS_IN_ORDER,
                                                          UserQueryMatchField.EMAIL_ADDRESS_ANY,
                                                          forceAllowAccessAddressBook,
                                                          customFilter);

    }

    private static final<D extends UserData> Function<? super DataWithAtom<D,User_>, ScoredHit> getScoredHitProvider(UserDataQuery query, GetProperty otherQueryProps) {
        // Without query text, every entry gets the same minimal no-text hit, so no field matching
        // or boosting runs.
        if (!query.getUserQuery().hasQueryText()) return (entry -> ScoredHitProviders.SCORED_HIT_NO_QUERY_TEXT_MATCH_MINIMAL);
        final Function<? super DataWithAtom<D,User_>, Collection<CandidateHit<DataWithAtom<D,User_>>>> candidateHits = getCandidateHitProvider(query);
        // Returned as null so that the public callers can substitute the default miss provider.
        if (candidateHits == null) return null;
        // Reduces each entry's candidate hits to one best-field-match hit, using the default miss
        // and the booster built from the query and the extra properties.
        return ScoredHitProviders.getBestFieldMatchHitProvider(candidateHits,
                                                              ScoredHitProviders.DEFAULT_MISS,
                                                              getBooster(query, otherQueryProps));
    }

    private static final<D extends UserData> Function<? super DataWithAtom<D,User_>, Collection<CandidateHit<DataWithAtom<D,User_>>>> getCandidateHitProvider(UserDataQuery query) {
        final UserQuery sdkQuery = query.getUserQuery();
        final Context context = sdkQuery.getContext();
        final Set<UserQueryMatchField> fields = sdkQuery.getMatchFields();
        // Only a single-field EXACT query takes the exact path. One example is the exact email
        // search, which has only EMAIL_ADDRESS_ANY. Two fields, or any other match type, go to the
        // suggestion provider.
        if (fields.size() == 1 && sdkQuery.getMatchType() == TextSearchMatchType.EXACT) {
            final UserQueryMatchField onlyField = fields.iterator().next();
            // An exact principal encoding search without admin rights yields null, which the
            // public callers turn into a miss for every user.
            if (onlyField.equals(UserQueryMatchField.PRINCIPAL_ENCODING) && !query.canAdmin()) {
                return null;
            }
            return UserDataSingleExactCandidateHitProvider.createInstance(context, sdkQuery.getText(), sdkQuery.getAltText(), onlyField);
        }
        return UserDataSuggestionCandidateHitProvider.createInstance(query);
    }

    private static final<D extends UserData> ToIntBiFunction<? super DataWithAtom<D,User_>, Integer> getBooster(UserDataQuery query, GetProperty otherQueryProps) {
        final UserQuery sdkQuery = query.getUserQuery();
        final ToIntBiFunction<? super User, Integer> userBooster = ScoringBoosts.getUserHitBooster(sdkQuery,
                                                                                                   otherQueryProps,
                                                                                                   sdkQuery.getStatusFilter());
        // Adapts the user booster to data-with-atom entries by boosting the entry's atom with the
        // incoming score.
        return ((dataWithAtom, score) -> userBooster.applyAsInt(dataWithAtom.getAtom(), score));
    }

    public static final<D extends UserData> UserDataInterpreter dataInterpreter(DataWithAtom<D,User_> dataWithAtom) {
        // The same interpreter lookup the suggestion provider makes once per candidate.
        return UserDataInterpreter.getInstance(dataWithAtom.getData());
    }

    public static final String getUserPrincipalEncoding(UserData data) {
        final String encoding = data.getPrincipalEncoding();
        // A blank stored encoding, meaning null, empty or whitespace only, is replaced by one
        // derived from the user's id through TractionUser.
        if (StringUtils.isBlank(encoding)) return TractionUser.getEncodingForId(data.getId().intValue());
        return encoding;
    }
}
