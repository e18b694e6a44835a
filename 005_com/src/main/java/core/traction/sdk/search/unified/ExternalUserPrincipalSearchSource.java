package core.traction.sdk.search.unified;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.AbstractUnifiedSearchResult;
import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import tsi.auth.AuthProvider;
import tsi.config.ConfigurationManager;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.SystemType;
import tsi.sdk.admin.principal.TractionType;
import tsi.sdk.admin.principal.UserPrincipal;
import tsi.sdk.view.acl.ActiveDirectoryCheckNames;

/**
 * Search source which allows for the lookup of users in external directories (like AD).
 */
public class ExternalUserPrincipalSearchSource extends PrincipalSearchSource<UserPrincipal> {

    /**
     * Name of a specific configured user directory to search; when blank, the default user directory is used.
     */
    private static final String PROP_NAME_USER_DIRECTORY_CONFIGURATION_NAME = "user_directory";

    /**
     * Query property specifying which type of lookup to perform (such as GROUP).
     * 
     * @see PrincipalType.LookupType
     */
    private static final String QUERY_PROP_NAME_LOOKUP_TYPE = "lookup_type";
    /**
     * Query property to omit results which already have a Traction account.
     */
    private static final String QUERY_PROP_NAME_EXCLUDE_EXISTING_ACCOUNTS = "exclude_existing_accounts";

    /**
     * Reports whether the directory declares any principal type other than the internal
     * TractionType and SystemType; an empty list of types yields false.
     */
    public static final boolean hasDirectoryUsers(UserDirectory userDirectory) {
        for (PrincipalType principalType : userDirectory.getPrincipalTypes()) {
            // check for anything which isn't a purely internal Traction type
            if (!(principalType instanceof TractionType) && !(principalType instanceof SystemType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without the "inactive" flag only active users are asked for; with it, active and inactive
     * users are both included.
     */
    private static final ActiveStatusFilter getUserAccountStatusMode(GetProperty2 queryProps) {
        // the presence of the special 'inactive' query flag indicates the UI wants to show all users, active or not
        if (SimpleProperties.loadBoolean(queryProps, "inactive", false)) {
            return ActiveStatusFilter.EITHER;
        } else {
            return ActiveStatusFilter.ACTIVE;
        }
    }

    /**
     * A missing or unrecognised lookup_type value falls back to LookupType.User.
     */
    private static final PrincipalType.LookupType getLookupType(GetProperty2 queryProps) {
        return ObjectsUtil.enumFromString(PrincipalType.LookupType.class, SimpleProperties.loadString(queryProps, QUERY_PROP_NAME_LOOKUP_TYPE, null),
                PrincipalType.LookupType.User);
    }

    /**
     * Volatile because setConfiguration may run on a different thread from find; a null or blank
     * value selects the default directory.
     */
    private volatile String userDirectoryName;

    @Override
    public final void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        // Read only from the source configuration, not from the query; a missing property leaves
        // the name null.
        userDirectoryName = SimpleProperties.loadString(config, PROP_NAME_USER_DIRECTORY_CONFIGURATION_NAME, null);

    }

    /**
     * Allow subclasses to more easily pick up on any configured name.
     */
    protected final UserDirectory getUserDirectory() {

        // Blank covers null, empty and whitespace-only names, and all three fall back to the
        // default directory from AuthProvider.
        if (StringUtils.isBlank(userDirectoryName)) {
            return AuthProvider.getUserDirectory();
        } else {
            return ConfigurationManager.getUserDirectories().getUserDirectoryForTesting(userDirectoryName);
        }
    }

    @Override
    public final Iterator<UnifiedSearchResult<? extends UserPrincipal>> find(UnifiedSearchQuery query) {
        // the configured directory, or the default one
        final UserDirectory userDir = getUserDirectory();

        // search the directory for matching users
        final Iterator<? extends UserPrincipal> principals = findDirectoryUsers(query, userDir);

        // Conversion is lazy: each principal is turned into a Result only as the caller advances
        // the iterator.
        return CollectionsUtil.convertingIterator(principals, userPrincipal2result(query));
    }

    /**
     * The returned function keeps the query so every result is scored against the same query text.
     */
    protected final Function<UserPrincipal, UnifiedSearchResult<? extends UserPrincipal>> userPrincipal2result(final UnifiedSearchQuery query) {
        return new Function<UserPrincipal, UnifiedSearchResult<? extends UserPrincipal>>() {
            @Override
            public final UnifiedSearchResult<? extends UserPrincipal> apply(UserPrincipal principal) {
                // The score comes from CommonScoring alone; this source adds no boosts of its own.
                return new Result(new UserPrincipalObject(principal), CommonScoring.getScore(principal, query));
            }
        };
    }

    private static final class UserPrincipalObject extends AbstractUnifiedSearchResult.SimpleNamedObject<UserPrincipal> {
        private UserPrincipalObject(UserPrincipal principal) {
            super(principal);
        }

        @Override
        public final String getName() {
            return getObject().getName();
        }

        @Override
        public final String getDisplayName() {
            return getObject().getDisplayName();
        }
    }

    /**
     * Class to manage a UserPrincipal result.
     *
     */
    private final class Result extends AbstractUnifiedSearchResult<UserPrincipal> {
        /**
         * Results hold the wrapped principal and its score; the enclosing source is reached
         * through the outer instance.
         */
        private Result(UserPrincipalObject object, ScoredHit scoredHit) {
            super(object, scoredHit);
        }

        @Override
        public final UnifiedSearchSource<? super UserPrincipal> getSource() {
            return ExternalUserPrincipalSearchSource.this;
        }

        @Override
        public final String getUrl(final Context context, final TractionUrlGenerator urlgen) {
            // directory users have no URL of their own
            return null;
        }

        @Override
        public final void modifyScope(Scope scope) {
            // The cast to Principal lets the generic SDL tag expose this user as the current
            // principal to templates.
            com.bralatix.sdk.sdl.tag.UserPrincipal.setCurrentPrincipal(scope, (Principal) getObject());
        }
    }

    
    /**
     * Search through the user directory for matching user principals.
     * 
     * @param query
     * @param userDir
     */
     
    protected Iterator<? extends UserPrincipal> findDirectoryUsers(UnifiedSearchQuery query, UserDirectory userDir) {
        // we may not have any users declared at all, in which case just return empty
        if (!hasDirectoryUsers(userDir)) {
            // Returning early skips the directory search when only internal types exist, since
            // there would be no external users to find.
            return Collections.emptyIterator();
        }

        // general lookup, filter out any 'separator' results since we don't care for this
        Iterable<String[]> checkNamesMatches = CollectionsUtil.filteringIterable(getCheckNamesMatches(query), OMIT_SEPARATOR_CHECK_NAMES_RESULTS.negate());

        // convert the results into UserPrincipals
        Iterable<UserPrincipal> rawResults = CollectionsUtil.convertingIterable(checkNamesMatches, checkNamesResult2UserPrincipal(userDir));

        // remove any with existing accounts if requested
        if (SimpleProperties.loadBoolean(getSourceQueryProperties(query), QUERY_PROP_NAME_EXCLUDE_EXISTING_ACCOUNTS, false)) {
            // Runs before the null filter, so the predicate must cope with entries that did not
            // convert.
            rawResults = CollectionsUtil.filteringIterable(rawResults, OMIT_RESULTS_WITH_EXISTING_ACCOUNTS.negate());
        }

        // drop results which couldn't be converted into a UserPrincipal
        rawResults = CollectionsUtil.filteringIterable(rawResults, Objects::nonNull);

        // Every filter above is lazy; the filters and the Principal_.create lookups run only as
        // this iterator is consumed.
        return rawResults.iterator();
    }
    
    /**
     * Return a list of matches from {@link ActiveDirectoryCheckNames} for the given query text, using the requested lookup type.
     * 
     * @param query
     */
    
    protected final Collection<String[]> getCheckNamesMatches(UnifiedSearchQuery query) {

        // Filled in place by ActiveDirectoryCheckNames.search, which supplies no return value
        // here.
        final ArrayList<String[]> checkNamesMatches = new ArrayList<String[]>();
        
        GetProperty2 queryProps = getSourceQueryProperties(query);
        // The null arguments and -1 pass no extra restriction or limit; the boolean is true
        // whenever the status mode is anything other than ACTIVE.
        ActiveDirectoryCheckNames.search(query.getText(), 
            getLookupType(queryProps).type, 
            null, null, 
            null, -1, 
            (getUserAccountStatusMode(queryProps) != ActiveStatusFilter.ACTIVE), false,  // include inactive entries if requested
            checkNamesMatches);

        // Each entry is a raw String[] row whose first element is the name that is resolved later.
        return checkNamesMatches;
    }


    /**
     * Flags rows whose first element is "-" as separator rows; the search collapses them into a
     * single dash.
     */
    private static final Predicate<String[]> OMIT_SEPARATOR_CHECK_NAMES_RESULTS = new Predicate<String[]>() {
        @Override
        public final boolean test(String[] checkNamesResult) {
            // Assumes every row has at least one element, since an empty array would throw
            // ArrayIndexOutOfBoundsException.
            if ("-".equals(checkNamesResult[0])) {
                return true;
            }// else
            return false;
        }
    };

    /**
     * True for principals already linked to a Traction user, which is the case this filter is
     * meant to catch.
     */
    private static final Predicate<UserPrincipal> OMIT_RESULTS_WITH_EXISTING_ACCOUNTS = new Predicate<UserPrincipal>() {
        @Override
        public final boolean test(UserPrincipal result) {
            if (result == null || result.getTractionUser() == null) {
                return false;
            }// else
            return true;
        }
    };

    /**
     * Map an ActiveDirectoryCheckNames result to a UserPrincipal, which queries the directory again to get enough data to display correctly.
     * 
     * @param userDir
     */
    
    protected static final Function<String[], UserPrincipal> checkNamesResult2UserPrincipal(final UserDirectory userDir) {
        return new Function<String[], UserPrincipal>() {
            @Override
            public final UserPrincipal apply(String[] checkNamesResult) {
                // Resolves the name against the same directory again to get full principal data;
                // this means one lookup per row.
                final Principal principal = Principal_.create(userDir, checkNamesResult[0]);
                // Non-user principals such as groups become null here and are dropped by the
                // nonNull filter.
                return (principal instanceof UserPrincipal) ? (UserPrincipal) principal : null;
            }
        };
    }

}
