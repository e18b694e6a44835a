/*
 * Finds users for unified search by building a UserQuery from the query text and source
 * properties, or wrapping one handed in by a user set, and caching it on the find context. Matches
 * come from the engine's user data service as data-with-atom results, and toUserResult unwraps
 * them into User results that keep their scored hits. Each result carries a location: an explicit
 * "location" property wins, otherwise an administer-only query means SETUP, and getAllowedLocation
 * grants SETUP only to callers who may administer that user. A result's link either reuses a page
 * already centred on one user, swapping in the new user, or goes to the user's settings or details
 * page.
 */
package core.traction.sdk.search.unified;

import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.ForwardingUserQuery;
import com.bralatix.sdk.search.SimpleUserQuery;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.search.UserQueryMatchField;
import com.bralatix.sdk.search.unified.AbstractUnifiedSearchResult;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.ScoredResult;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewType;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.DataWithAtom;
import core.traction.journal.atom.data.SimpleUserDataQuery;
import core.traction.journal.atom.data.UserData;
import core.traction.journal.atom.data.UserDataQuery;
import core.traction.journal.atom.data.UserDataUtil;
import core.traction.journal.atom.data.UserDataWithAtom;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class UserSearchSource extends NamedDataBackedAtomSearchSource<User, UserData, UserQuery, UserQueryMatchField> {
    /**
     * True on the personal setup handler, or on an admin view that names one user through "rec" or
     * "userid"; links from such pages can then swap only the user.
     */
    public static final boolean isUserCenteredSetupPage(CTractionUrl url) {
        // The personal setup handler counts whatever parameters the url carries.
        if ("personalsetup".equals(url.getHandler())) {
            return true;
        } else {
            final String urlRec = url.getRec();
            final String urlUserId = url.getParameter("userid");
            // Only when both are blank is the answer false; if either "rec" or "userid" has text,
            // the view type alone decides.
            if (StringUtils.isBlank(urlRec) && StringUtils.isBlank(urlUserId)) {
                return false;
            } else {
                return ViewType.isUserCenteredAdminViewForSingleUserUrl(url.getType());
            }
        }
    }

    /**
     * Only plain view pages with no handler and a non-blank "rec" count as pages about a single
     * user.
     */
    public static final boolean isUserCenteredNormalPage(CTractionUrl url) {
        // Any handler at all, including "personalsetup", rules a url out here, so a url passes at
        // most one of the two checks on the handler.
        if (url.getHandler() != null) {
            return false;
        } else {
            final String urlRec = url.getRec();
            if (StringUtils.isBlank(urlRec)) {
                return false;
            } else {
                return ViewType.isUserCenteredViewForSingleUserUrl(url.getType());
            }
        }
    }

    /**
     * Generic over the data type so any UserData subtype maps the same way; only the atom is kept,
     * and the scored hit passes through unchanged.
     */
    private static final <D extends UserData> ScoredResult<User> toUserResult(ScoredResult<DataWithAtom<D, User_>> result) {
        return new ScoredResult<User>(result.getResult().getAtom(), result.getScoredHit());
    }

    private final class UserSearchResult extends AbstractUnifiedSearchResult<User> implements UnifiedSearchResult<User> {
        /**
         * Fixed when the result is built; getUrl uses it to pick between the setup links and the
         * normal links.
         */
        private final Location location;

        private UserSearchResult(User user, Location location, ScoredHit scoredHit) {
            super(new WrappedHasBasicProperties<User>(user), scoredHit);
            this.location = location;
        }

        @Override
        public final UnifiedSearchSource<User> getSource() {
            return UserSearchSource.this;
        }

        /**
         * When already on a page for one user, the link keeps that page and changes only the user;
         * otherwise it goes to the user's settings or details page.
         */
        @Override
        public final String getUrl(Context context, TractionUrlGenerator urlgen) {
            // SETUP takes the first branch; every other location value falls to the default
            // branch.
            switch (this.location) {
            case SETUP:
                // On a user-centred setup page the link keeps that page; from anywhere else it
                // goes to the settings page.
                if (isUserCenteredSetupPage(urlgen.getUrl(context))) {
                    return parallelUrl(context, urlgen, true);
                } else {
                    return urlgen.userSettings(getObject());
                }
            default:
                if (isUserCenteredNormalPage(urlgen.getUrl(context))) {
                    return parallelUrl(context, urlgen, false);
                } else {
                    return urlgen.userDetails(getObject());
                }
            }
        }

        /**
         * forSetup must match the page test that led here: setup pages name the user through the
         * "userid" parameter, normal pages through "rec".
         */
        private final String parallelUrl(Context context, TractionUrlGenerator urlgen, boolean forSetup) {
            // basically we just want to change the userid and nothing else.
            final TractionUrl url = urlgen.getUrl(context).copy();
            if (forSetup) {
                // For example, a user with id 42 gives userid=42, leaving every other parameter of
                // the copied url as it was.
                url.setParameter("userid", String.valueOf(getObject().getId()));
            } else {
                // might or might not be the first time
                url.setRec(String.valueOf(getObject().getId()));
            }

            // Private per-user views are switched to "userprofile", since another user's private
            // view should not be linked to.
            if (ViewType.isPrivateUserCenteredViewForSingleUserUrl(url.getType())) {
                url.setType("userprofile");
            }

            // The link is produced by the edited url's own generator, so the changed user id and
            // type are what it renders.
            return url.getUrlGenerator().here();
        }

        @Override
        public final void modifyScope(Scope scope) {
            // Templates for this result see the found user as the current user.
            scope.setCurrentUser(getObject());
        }
    }

    /**
     * Wraps a query passed in from a user set so that property lookups fall back to this source's
     * configuration.
     */
    private final class LocalUserQuery extends ForwardingUserQuery {
        /**
         * All UserQuery behaviour goes to this query except getProperties, which gains this
         * source's configuration as defaults.
         */
        private final UserQuery query;

        private LocalUserQuery(UserQuery query) {
            this.query = query;
        }

        @Override
        public final GetProperty getProperties() {
            // use our configuration properties as defaults
            return super.getProperties().withDefaults(UserSearchSource.this.getConfiguration());
        }

        @Override
        @Nonnull
        protected final UserQuery delegate() {
            return this.query;
        }
    }


    private static final String SHARED_DATA_USER_QUERY_KEY = "__UnifiedSearch-UserQuery";

    public UserSearchSource(Configuration config) {
        super(config);
    }

    // ---- From UnifiedSearchSource<User>: ----

    @Override
    public final Class<User> getResultType() {
        return User.class;
    }

    @Override
    protected Stream<ScoredResult<User>> getMatches(UnifiedSearchFindContext<User> findContext, UserQuery sdkQuery) {
        // The UserQuery is wrapped in a default data query, and the search is timed with the
        // searchUsers timer.
        return Engine.admin.getUserManager()
                    .getUserDataService()
                    .findUsers(SimpleUserDataQuery.createDefaultInstance(sdkQuery), Stats.searchUsers.getTimer())
                    .map(UserSearchSource::toUserResult);
    }

    @Override
    protected Function<? super User, ScoredHit> createScoredHitProvider(
            UnifiedSearchFindContext<User> findContext) {
        // Scoring reuses the query cached for this find context, so hits are scored against the
        // same query the search was built from.
        final UserQuery sdkQuery = getOrCreateSdkQuery(findContext);

        return UserDataUtil.createUserHitProvider(SimpleUserDataQuery.createDefaultInstance(sdkQuery), findContext.getSourceQueryProperties());
    }

    @Override
    protected UserQuery getOrCreateSdkQuery(UnifiedSearchFindContext<User> findContext) {
        // Cached on the find context under "UserQuery", so the scoring provider and location logic
        // reuse one query instead of each building its own.
        return findContext.getOrLoadAttribute("UserQuery", UserQuery.class, () -> createUserQuery(findContext));
    }

    protected final UserQuery createUserQuery(UnifiedSearchFindContext<User> findContext) {
        final UnifiedSearchQuery query = findContext.getQuery();
        // A query from a user set keeps its own text, fields and filters; it is wrapped rather
        // than rebuilt from the text.
        if (findContext.getQuery() instanceof AbstractUserSet.User2UnifiedSearchQuery) {
            final AbstractUserSet.User2UnifiedSearchQuery adapter = (AbstractUserSet.User2UnifiedSearchQuery)findContext.getQuery();
            return createWrappedUserQuery(adapter.getWrappedQuery());
        } else {
            return createUserQuery(query, findContext.getSourceQueryProperties());
        }
    }

    // ---- Custom Query ----

    protected final UserQuery createUserQuery(UnifiedSearchQuery query, GetProperty queryProps) {
        final Context context = query.getContext();
        // Match type, match fields, sorting, active-status filter and administer-only flag are all
        // read from queryProps through this source's helpers.
        return SimpleUserQuery.createInstance(
                context,
                query.getText(),
                getMatchType(queryProps),
                getMatchFields(queryProps),
                -1,
                queryProps,
                skipSorting(queryProps),
                getActiveStatusFilter(queryProps),
                getCanAdministerOnly(queryProps),
                null);
    }

    protected final UserQuery createWrappedUserQuery(UserQuery query) {
        return new LocalUserQuery(query);
    }

    protected Set<UserQueryMatchField> getMatchFields(GetProperty queryProps) {
        // The fallback set covers user name, display name, any email address, organization name
        // and description.
        return getMatchFields(UserQueryMatchField.class, queryProps, EnumSet.of(
                UserQueryMatchField.USER_NAME,
                UserQueryMatchField.DISPLAY_NAME,
                UserQueryMatchField.EMAIL_ADDRESS_ANY,
                UserQueryMatchField.ORGANIZATION_NAME,
                UserQueryMatchField.DESCRIPTION));
    }

    // ---- Specialized Results ----

    private static final String QUERY_PROP_NAME_ALT_TEXT = "altText";

    @Override
    protected Location getRequestedLocation(UnifiedSearchFindContext<User> findContext) {
        // For example, "location=setup" gives SETUP at once; with no property, an administer-only
        // query gives SETUP and any other query gives NORMAL.
        final Location requested = getRequestedLocation(findContext.getSourceQueryProperties());
        return requested == null ? getDefaultLocation(getOrCreateSdkQuery(findContext)) : requested;
    }

    @Override
    protected Location getAllowedLocation(Context context, User user, Location location) {
        // SETUP is given only to callers who may administer that user; everyone else gets NORMAL,
        // whatever was asked for.
        if (location == Location.SETUP && context.getSecurityManager().checkUserAdminQ(user)) {
            return Location.SETUP;
        } else {
            return Location.NORMAL;
        }
    }

    protected AtomSearchSource.Location getRequestedLocation(GetProperty sourceQueryProps) {
        // "profile" is only checked after enumFromString has returned null for it.
        final String locationSpec = SimpleProperties.loadString(sourceQueryProps, "location");
        // An unknown or missing value gives null. "profile" is accepted as an alias for NORMAL.
        Location requested = ObjectsUtil.enumFromString(AtomSearchSource.Location.class, locationSpec, null);
        if (requested != null) {
            return requested;
        } else if ("profile".equals(locationSpec)) {
            return AtomSearchSource.Location.NORMAL;
        } else {
            return null;
        }
    }

    protected AtomSearchSource.Location getDefaultLocation(UserQuery sdkQuery) {
        // A null query, as on the synthetic path, and a query not limited to users the caller can
        // administer both give NORMAL.
        if (sdkQuery == null) {
            return AtomSearchSource.Location.NORMAL;
        } else if (sdkQuery.canAdministerOnly()) {
            return AtomSearchSource.Location.SETUP;
        } else {
            return AtomSearchSource.Location.NORMAL;
        }
    }

    @Override
    protected final ScoredHit createScoredHitForSyntheticMatch(UnifiedSearchQuery query, User user) {
        // The cast requires the engine's User_ implementation; any other User type fails here.
        final User_ u = (User_)user;
        final UserData data;
        try {
            // Loading the data can fail; the catch turns that into a zero-score hit with an empty
            // field and text rather than failing the whole result.
            data = u.getUserData();
        } catch (Exception e) {
            Debug.logError(e, "Failed to load data for "+user);
            return new ScoredHit(0, "", "");
        }

        // A synthetic match is scored exactly as a found user would be: the data and atom are fed
        // through the same result provider built from the query.
        return UserDataUtil.getResultProvider(getDataQuery(query)).apply(new UserDataWithAtom<UserData>(data, u)).getScoredHit();
    }

    private final UserDataQuery getDataQuery(UnifiedSearchQuery query) {
        // Unlike getOrCreateSdkQuery, nothing is cached here; each call builds a fresh query from
        // the text and the source's query properties.
        return SimpleUserDataQuery.createDefaultInstance(createUserQuery(query, getSourceQueryProperties(query)));
    }

    @Override
    protected Location getRequestedLocationForSyntheticResult(UnifiedSearchQuery query) {
        final GetProperty sourceQueryProps = getSourceQueryProperties(query);

        final Location requested = getRequestedLocation(sourceQueryProps);
        // Synthetic results have no query to inspect, so without an explicit location they default
        // to NORMAL.
        return requested == null ? getDefaultLocation((UserQuery) null) : requested;
    }

    @Override
    protected final UnifiedSearchResult<User> createNormalResult(User user, Location location, ScoredHit scoredHit) {
        // The result keeps the location it is given and uses it only to choose its link.
        return new UserSearchResult(user, location, scoredHit);
    }
}
