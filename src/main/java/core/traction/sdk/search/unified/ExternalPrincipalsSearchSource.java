/*
 * Looks up external principals in a user directory by the query text and turns each match into a
 * unified search result. find first checks that the directory has an external principal type, then
 * findPrincipals runs the lookup through getLookupMatches, flattens the per-type sets and may drop
 * principals that already have an account. Each principal is converted lazily through
 * createSyntheticResult as the returned iterator advances. The inactive and type lookup options
 * come from the configuration's lookup_options namespace first and fall back to query properties.
 */
package core.traction.sdk.search.unified;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.AbstractUnifiedSearchResult;
import com.bralatix.sdk.search.unified.PrincipalSearchSource;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.ScoredHitProviders;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.auth.AuthProvider;
import tsi.config.ConfigurationManager;
import tsi.sdk.admin.principal.PrincipalUtil;

/**
 * Used for searching external users.  Allows you to create result objects
 * in <code>createResult</code> to provide further information or
 * objects.
 * <ul>
 * <li>user_directory (Optional): Name of the user directory to use.  If not provided, the
 * user directory of the current user is used.</li>
 * </ul>
 * <b>Query Properties:</b>
 * <ul>
 * <li>proj (Optional): Name or ID of the project to use for lookups.</li>
 * <li>lookup_type (Optional): Type of lookup, defaults to <code>user</code>.
 * <li>inactive (Optional): Set to true to also return inactive users. Default is false.
 * {@link PrincipalType.LookupType}
 * <li>exclude_existing_accounts (Optional boolean): Users matching entries which are already internally provisioned are
 * excluded by this lookup type.</li>
 * </ul>
 * <b>Configuration Options:</b>
 * <ul>
 * <li>lookup_options (Inline Namespace):</li>
 * <ul>
 * <li>inactive (Optional): Boolean value that determines whether inactive accounts are considered when looking up users.</li>
 * <li>type (Optional): Type of lookup, defaults to <code>user</code>. Overrides the lookup_type query property</li>
 * </ul>
 * </ul>
 */
public class ExternalPrincipalsSearchSource extends PrincipalSearchSource<Principal> {

    /**
     * Read once in the constructor; when missing or blank, getUserDirectory falls back to the
     * current user's directory.
     */
    private final static String PROP_NAME_USER_DIRECTORY_CONFIGURATION_NAME = "user_directory";

    private final static String QUERY_PROP_NAME_LOOKUP_TYPE = "lookup_type";

    private final static String QUERY_PROP_NAME_EXCLUDE_EXISTING_ACCOUNTS = "exclude_existing_accounts";

    private final String userDirectoryName;

    /**
     * Wraps a principal so that its name and display name come straight from the principal.
     */
    private static final class UserPrincipalObject extends AbstractUnifiedSearchResult.SimpleNamedObject<Principal> {

        private UserPrincipalObject(Principal p) {
            super(p);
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
     * Non-static, so getSource can return the enclosing source instance that produced the result.
     */
    private final class Result extends AbstractUnifiedSearchResult<Principal> {

        private Result(UserPrincipalObject obj, ScoredHit hit) {
            super(obj, hit);
        }

        @Override
        public final UnifiedSearchSource<? super Principal> getSource() {
            return ExternalPrincipalsSearchSource.this;
        }

        @Override
        public final String getUrl(Context ctx, TractionUrlGenerator urlgen) {
            // no URL
            return null;
        }

        /**
         * Exposes the principal and its details to the scope.
         */
        @Override
        public final void modifyScope(Scope scope) {
            Principal principal = getObject();
            scope.setCurrent(Principal.class, principal);
            // A LinkedHashMap keeps the details in the order getDetails adds them, so the
            // "details" scope variable iterates in that order.
            Map<String, String> details = new LinkedHashMap<>();
            principal.getDetails(scope.getContext(), details);
            scope.setVariable("details", details);
        }
    }

    public ExternalPrincipalsSearchSource(Configuration configuration) {
        super(configuration);
        this.userDirectoryName = SimpleProperties.loadString(configuration, PROP_NAME_USER_DIRECTORY_CONFIGURATION_NAME, null);
    }

    @Override
    public final Class<Principal> getResultType() {
        return Principal.class;
    }

    @Override
    protected final Iterator<UnifiedSearchResult<? extends Principal>> find(UnifiedSearchFindContext<Principal> findContext) {
        UnifiedSearchQuery query = findContext.getQuery();
        // Returning early skips the directory lookup entirely when the directory has no external
        // principal type.
        if (!hasDirectoryUsers()) {
            return Collections.emptyIterator();
        }
        // Each principal becomes a result through createSyntheticResult, so on this path the score
        // comes from ScoredHitProviders.getScoredHit with the query and source properties.
        return CollectionsUtil.convertingIterator(findPrincipals(query), resultCreator(query));
    }

    @Override
    public final UnifiedSearchResult<? extends Principal> createSyntheticResult(UnifiedSearchQuery query,
                                                                                Principal principal) {
        // Both arguments are required; a null one throws NullPointerException whose message names
        // the missing type.
        Objects.requireNonNull(query, "UnifiedSearchQuery");
        Objects.requireNonNull(principal, "Principal");
        return new Result(new UserPrincipalObject(principal),
                          ScoredHitProviders.getScoredHit(query,
                                                          getSourceQueryProperties(query),
                                                          principal));
    }

    @Override
    protected Function<? super Principal, ScoredHit> createScoredHitProvider(UnifiedSearchFindContext<Principal> findContext) {
        return ScoredHitProviders.getDefaultPrincipalHitProvider(findContext.getQuery(), findContext.getSourceQueryProperties());
    }

    @Override
    protected UnifiedSearchResult<? extends Principal> createResult(UnifiedSearchFindContext<Principal> findContext,
                                                                    Principal item,
                                                                    ScoredHit hit) {
        return new Result(new UserPrincipalObject(item), hit);
    }

    protected final UserDirectory getUserDirectory() {
        // isBlank treats null, empty and whitespace-only names alike, so all three use the current
        // user's directory.
        if (StringUtils.isBlank(this.userDirectoryName)) {
            return AuthProvider.getCurrentUserDirectory();
        } else {
            return ConfigurationManager.getUserDirectories().getUserDirectoryForTesting(userDirectoryName);
        }
    }

    protected Iterator<? extends Principal> findPrincipals(UnifiedSearchQuery query) {
        // The lookup groups matches by principal type; the sets are flattened in the map's
        // iteration order into one stream.
        Stream<Principal> results = getLookupMatches(query).values().stream().flatMap(Collection::stream);
        // Defaults to false, so principals with an existing account are kept unless the query asks
        // to exclude them.
        if (SimpleProperties.loadBoolean(getSourceQueryProperties(query), QUERY_PROP_NAME_EXCLUDE_EXISTING_ACCOUNTS, false)) {
            results = results.filter(p -> !p.hasTractionUser());
        }
        return results.iterator();
    }

    protected final Map<PrincipalType, Set<Principal>> getLookupMatches(UnifiedSearchQuery query) {
        GetProperty queryProps = getSourceQueryProperties(query);
        // The first flag asks for inactive accounts whenever the status mode is not ACTIVE; the
        // last argument caps the lookup at ten times the query's maximum, so a maximum of 20 gives
        // a cap of 200.
        LookupOptions options = new LookupOptions(getUserAccountStatusMode(queryProps) != ActiveStatusFilter.ACTIVE,
                                                  true,
                                                  query.getContext().getSecurityManager().checkAccessAddressBookQ(),
                                                  false,
                                                  query.getMaxResults() * 10);
        Context ctx = query.getContext();
        try {
            // Only the "external" principal group is searched, and the whole query text is passed
            // as a single lookup term.
            return PrincipalUtil.lookup(ctx,
                                        getProject(ctx, queryProps),
                                        getUserDirectory().getName(),
                                        ImmutableSet.of("external"),
                                        getLookupType(queryProps),
                                        ImmutableSet.of(query.getText()),
                                        options);
        } catch (AuthenticationException e) {
            // An authentication failure is logged and turned into an empty map, so this source
            // contributes nothing instead of failing the whole query.
            Debug.logWarning(Debug.unifiedsearch, e, this + " should not have been able to be queried by this user");
            // rather than break the entire query, just return nothing
            return ImmutableMap.of();
        }
    }

    protected Project getProject(Context ctx, GetProperty queryProps) {
        // The proj property may be a name or an ID; an invalid project becomes null, so the lookup
        // then runs without a project.
        return HasBasicProperties.invalidToNull(ctx.getSdkFactory().createProjectFromIdOrName(queryProps.getProperty("proj")));
    }

    protected final ActiveStatusFilter getUserAccountStatusMode(GetProperty queryProps) {
        // Config properties take precedence, then query props
        GetProperty lookupOptionProps = getLookupOptionProps();
        // hasProperty is checked rather than the value, so an explicit inactive=false in the
        // configuration wins over inactive=true in the query and yields ACTIVE.
        if (lookupOptionProps.hasProperty("inactive")) {
            return lookupOptionProps.getBooleanProperty("inactive", false) ? ActiveStatusFilter.EITHER
                    : ActiveStatusFilter.ACTIVE;
        } else {
            return SimpleProperties.loadBoolean(queryProps, "inactive", false) ? ActiveStatusFilter.EITHER
                    : ActiveStatusFilter.ACTIVE;
        }
    }

    protected final PrincipalType.LookupType getLookupType(GetProperty queryProps) {
        // Config properties take precedence, then query props.
        String lookupTypeConfigStr = getLookupOptionProps().getProperty("type");
        // A blank configured type defers to the query's lookup_type; a missing or unrecognised
        // value in either place resolves to USER.
        if (StringUtils.isNotBlank(lookupTypeConfigStr)) {
            return PrincipalType.LookupType.fromString(lookupTypeConfigStr, PrincipalType.LookupType.USER);
        } else {
            return PrincipalType.LookupType.fromString(SimpleProperties.loadString(queryProps, QUERY_PROP_NAME_LOOKUP_TYPE),
                                                       PrincipalType.LookupType.USER);
        }
    }

    protected GetProperty getLookupOptionProps() {
        // Configuration-level lookup options read by getUserAccountStatusMode and getLookupType
        // ahead of any query property.
        return getConfiguration().getNamespace("lookup_options");
    }

    protected final boolean hasDirectoryUsers() {
        // Returns true at the first external type found; a directory with no principal types
        // yields false.
        for (PrincipalType type: getUserDirectory().getPrincipalTypes()) {
            if (type.isExternal()) {
                return true;
            }
        }
        return false;
    }

    private final Function<Principal, UnifiedSearchResult<? extends Principal>> resultCreator(UnifiedSearchQuery query) {
        // The query is captured so every principal from one find call is scored against the same
        // query and source properties.
        return principal -> createSyntheticResult(query, principal);
    }
}
