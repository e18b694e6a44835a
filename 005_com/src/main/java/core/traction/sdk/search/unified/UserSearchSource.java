package core.traction.sdk.search.unified;

import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.CollectionUserIterator;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.GetProperty2Locator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SimpleUserQuery;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.search.unified.AbstractUnifiedSearchResult;
import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.UnifiedSearchUtil;
import com.bralatix.sdk.view.ViewType;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.SimpleUserDataQuery;
import core.traction.journal.atom.data.UserData;
import core.traction.journal.atom.data.UserDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Unified search source for users. Users are fetched through an SDK user query, filtered and
 * scored per user, and wrapped in results whose link depends on whether the current page is
 * already a user-centered page.
 */
public class UserSearchSource extends AtomSearchSource<User> {
    private static final String SOURCE_CONFIG_PROP_NAME_BOOST_FOLLOWING  = "boost_following";
    private static final String QUERY_PROP_NAME_ALT_TEXT                 = "altText";
    /**
     * Key under which getUsers stores the SDK user query in the context's shared data.
     * getRequestedLocation reads it back later in the same request, so it only helps once find has
     * run.
     */
    private static final String SHARED_DATA_USER_QUERY_KEY               = "__UnifiedSearch-UserQuery";

    /**
     * Retrieves any user query from the shared unified search data.
     * @param query the unified search query
     * @return the SDK user query, if any, from the shared data
     */
    private static final UserQuery getCurrentUserQuery(UnifiedSearchQuery query) {
        // Returns null when nothing is stored under the key or the stored value is not a
        // UserQuery.
        return ObjectsUtil.castIfAssignmentCompatible(query.getContext().getSharedData().get(SHARED_DATA_USER_QUERY_KEY), UserQuery.class);
    }

    /**
     * Determines whether the URL is for a old-style user-centered administrator
     * page: either the user setup page or an individual admin user home.
     * @param url the URL to consider
     * @return true if and only if the URL is for an old-style setup page
     */
    public static final boolean isUserCenteredSetupPage(CTractionUrl url) {
        // The personalsetup handler always counts, whatever its other parameters.
        if ("personalsetup".equals(url.getHandler())) {
            return true;
        }
        String urlRec = url.getRec();
        String urlUserId = url.getParameter("userid");
        // A single user must be named by a non-empty rec or userid before the view type is
        // consulted. Without one, the page cannot be retargeted at another user.
        if ((urlRec != null && !urlRec.equals("")) || (urlUserId != null && !urlUserId.equals(""))) {
            return ViewType.isUserCenteredAdminViewForSingleUserUrl(url.getType());
        }
        return false;
    }

    /**
     * Determines whether the URL is for the old-style personal profile page.
     * @param url the URL to consider
     * @return true if and only if the URL is for an old-style user home page
     */
    public static final boolean isUserCenteredNormalPage(CTractionUrl url) {
        // Any explicit handler rules the URL out. Only default-handled pages count here.
        if (url.getHandler() != null) {
            return false;
        }
        String urlRec = url.getRec();
        if (urlRec != null && !urlRec.equals("")) {
            return ViewType.isUserCenteredViewForSingleUserUrl(url.getType());
        }
        return false;
    }

    /**
     * A search result for a user that, when the current page is already a
     * user-centered page, links to the same kind of page for the found user
     * instead of the default user settings or details page.
     */
    private final class UserSearchResult extends AbstractUnifiedSearchResult<User> implements UnifiedSearchResult<User> {
        private final Location location;

        private UserSearchResult(User user, Location location, ScoredHit scoredHit) {
            super(new WrappedHasBasicProperties<User>(user), scoredHit);
            this.location = location;
        }

        @Override
        public final UnifiedSearchSource<User> getSource() {
            return UserSearchSource.this;
        }

        @Override
        public final String getUrl(Context context,
                                   TractionUrlGenerator urlgen) {
            // SETUP results go to user settings, and everything else to user details. If the
            // current page is already the matching user-centered page, the link keeps that page
            // and swaps in the found user.
            switch (location) {
                case SETUP:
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

        private final String parallelUrl(Context context,
                                         TractionUrlGenerator urlgen,
                                         boolean forSetup) {
            // The current URL is copied first so the request's own URL object is not modified.
            TractionUrl url = urlgen.getUrl(context).copy();
            if (forSetup) {
                // Setup pages name their user by the userid parameter. Normal pages name it by
                // rec, matching the two checks above.
                url.setParameter("userid", String.valueOf(getObject().getId()));
            } else {
                url.setRec(String.valueOf(getObject().getId()));
            }
            // A view that is private to its owner is switched to the public userprofile view,
            // since the link now points at another user.
            if (ViewType.isPrivateUserCenteredViewForSingleUserUrl(url.getType())) {
                url.setType("userprofile");
            }
            return url.getUrlGenerator().here();
        }

        @Override
        public final void modifyScope(Scope scope) {
            // override the current request user with the person the search found
            scope.setCurrentUser(getObject());
        }
    }

    private volatile boolean boostFollowing         = false;

    @Override
    public void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        // Reads boost_following from the configuration, defaulting to false. The field is volatile
        // because reconfiguration may race with searches running in other threads.
        boostFollowing = SimpleProperties.loadBoolean(config, SOURCE_CONFIG_PROP_NAME_BOOST_FOLLOWING, false);
    }

    @Override
    public final Iterator<UnifiedSearchResult<? extends User>> find(UnifiedSearchQuery query) {
        List<UnifiedSearchResult<? extends User>> results = new ArrayList<UnifiedSearchResult<? extends User>>();
        UserIterator users = getUsers(query);
        while (users.hasNext()) {
            User user = users.next();
            UnifiedSearchResult<User> userResult = getMatchingResult(query, user);
            if (userResult != null) {
                results.add(userResult);
            }
        }
        if (!query.skipSorting()) {
            // Sorting by matched score is skipped only when the query asks for that. Otherwise
            // results keep the order the user lookup returned.
            Collections.sort(results, UnifiedSearchUtil.SEARCH_RESULT_MATCHED_SCORE_ORDER);
        }
        return results.iterator();
    }

    private final UserIterator getUsers(UnifiedSearchQuery query) {
        UserQuery sdkQuery = getUserQuery(query);
        // Stored before the admin check so that getRequestedLocation can see canAdministerOnly
        // even when the search is cut short below.
        query.getContext().getSharedData().put(SHARED_DATA_USER_QUERY_KEY, sdkQuery);

        // An administer-only search by someone who is not a server admin is narrowed to at most
        // the caller. The caller is returned only if they can administer themselves, otherwise no
        // users are returned.
        if (sdkQuery.canAdministerOnly() && !(query.getContext().getSecurityManager().checkServerAdminQ())) {
            User self = query.getContext().getUser();
            if (query.getContext().getSecurityManager().checkUserAdminQ(self)) {
                return new CollectionUserIterator(Collections.singletonList(self));
            } else {
                return UserIterator.EMPTY;
            }
        }

        Iterator<? extends UserData> results = UserDataUtil.findUsers(new SimpleUserDataQuery(sdkQuery, false), Timer.NO_OP);
        List<User_> matches = new ArrayList<User_>();
        while (results.hasNext()) {
            // Each matching data row is resolved to its user atom by integer id.
            matches.add(Engine.atoms.getUser(results.next().getId().intValue()));
        }
        return new CollectionUserIterator(matches);
    }

    /**
     * Takes a generic user query and returns the SDK search query implementing the search.
     * @param query the unified query to run
     * @return the SDK query
     */
    protected final UserQuery getUserQuery(UnifiedSearchQuery query) {
        // A wrapped SDK user query is rebuilt with the source configuration as fallback
        // properties. Any other query is built from the unified query's text and source
        // properties.
        if (query instanceof AbstractUserSet.User2UnifiedSearchQuery) {
            return getWrappedUserQuery(((AbstractUserSet.User2UnifiedSearchQuery)query).getWrappedQuery());
        }
        GetProperty2 queryProps = getSourceQueryProperties(query);
        return new SimpleUserQuery(query.getContext(),
                query.getText(),
                getMatchType(queryProps),
                -1,
                queryProps,
                skipSorting(queryProps),
                getActiveStatusFilter(queryProps),
                getCanAdministerOnly(queryProps),
                getMatchFields(queryProps),
                getAltText(queryProps));
    }

    protected final UserQuery getWrappedUserQuery(UserQuery query) {
        // we need to merge the source configuration and the query properties,
        // but should let the query's configuration take precedence
        GetProperty2 compositeProps = new GetProperty2Locator<GetProperty2>(Arrays.asList(query.getProperties(), getConfiguration()));
        return new SimpleUserQuery(query.getContext(),
                                   query.getText(),
                                   query.getMatchType(),
                                   query.getMaxResults(),
                                   compositeProps,
                                   query.skipSorting(),
                                   query.getStatusFilter(),
                                   query.canAdministerOnly(),
                                   query.getMatchFields(),
                                   query.getAltText());
    }

    /**
     * Implements the default strategy for determining what fields to match against
     * for retrieving matching users; subclasses are free to provide their own
     * behavior.
     * @param queryProps the active query properties
     * @return the set of search match fields requested, defaulting to all that make sense
     */
    protected Set<UserQuery.MatchField> getMatchFields(GetProperty2 queryProps) {
        // When the properties request no match fields, the default is user name, display name, any
        // email address, organization name and description.
        return getMatchFields(UserQuery.MatchField.class, queryProps, EnumSet.of(UserQuery.MatchField.USER_NAME, UserQuery.MatchField.DISPLAY_NAME, UserQuery.MatchField.EMAIL_ADDRESS_ANY, UserQuery.MatchField.ORGANIZATION_NAME, UserQuery.MatchField.DESCRIPTION));
    }

    /**
     * By default, retrieves the &quot;altText&quot; property from the query properties passed for use
     * in generating an exact match for usernames and email addresses.
     * @param queryProps the active query properties
     * @return the alternative text property specified, if any
     */
    protected String getAltText(GetProperty2 queryProps) {
        return SimpleProperties.loadString(queryProps, QUERY_PROP_NAME_ALT_TEXT, null);
    }

    @Override
    protected final ScoredHit getScoredHit(UnifiedSearchQuery query, User user) {
        return CommonScoring.getScore(user, query, boostFollowing);
    }

    @Override
    protected final Location getRequestedLocation(UnifiedSearchQuery query, User user) {
        Location requested = getRequestedLocation(query);
        // A SETUP request is honored only if the caller may administer this particular user.
        // Otherwise the result falls back to NORMAL, so non-admins never get a settings link.
        if (requested == Location.SETUP) {
            if (query.getContext().getSecurityManager().checkUserAdminQ(user)) {
                return Location.SETUP;
            }
        }
        return Location.NORMAL;
    }

    protected Location getRequestedLocation(UnifiedSearchQuery query) {
        String locationSpec = SimpleProperties.loadString(getSourceQueryProperties(query), "location");
        // An explicit location property naming a Location constant wins.
        Location requested = ObjectsUtil.enumFromString(Location.class, locationSpec, null);
        if (requested != null) {
            return requested;
        }

        // The older value "profile" is accepted as NORMAL.
        if ("profile".equals(locationSpec)) { // handle older location specs
            return Location.NORMAL;
        }

        // With no location given, an administer-only user query implies SETUP. Having no stored
        // query at all implies NORMAL.
        UserQuery sdkQuery = getCurrentUserQuery(query);
        if (sdkQuery == null) {
            return Location.NORMAL;
        }

        if (sdkQuery.canAdministerOnly()) {
            return Location.SETUP;
        } else {
            return Location.NORMAL;
        }
    }

    @Override
    protected final UnifiedSearchResult<User> createResult(User user, Location location, ScoredHit scoredHit) {
        return new UserSearchResult(user, location, scoredHit);
    }
}
