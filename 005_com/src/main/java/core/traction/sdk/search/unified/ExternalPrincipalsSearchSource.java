/*
 * Searches a user directory for external principals that match the query text and turns each match
 * into a result. find returns nothing when the directory has no external principal types.
 * Otherwise getLookupMatches runs a lookup whose settings come from the configured lookup_options
 * namespace, falling back to per-query properties. findPrincipals then flattens the matches and
 * may filter them, and each principal becomes a Result scored by ScoredHitProviders. The directory
 * is the current one unless setConfiguration stored a user_directory name.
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
import com.bralatix.sdk.admin.PrincipalType.LookupType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.AbstractUnifiedSearchResult;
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

public class ExternalPrincipalsSearchSource extends PrincipalSearchSource<Principal> {

    /**
     * Name and display name are read directly from the wrapped principal.
     */
    private static final class UserPrincipalObject extends AbstractUnifiedSearchResult.SimpleNamedObject<Principal> {
        private UserPrincipalObject(final Principal principal) {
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
     * Non-static so that getSource can return the enclosing source.
     */
    private final class Result extends AbstractUnifiedSearchResult<Principal> {
        private Result(final UserPrincipalObject object, final ScoredHit scoredHit) {
            super(object, scoredHit);
        }
        @Override
        public final UnifiedSearchSource<? super Principal> getSource() {
            return ExternalPrincipalsSearchSource.this;
        }
        @Override
        public final String getUrl(final Context context, final TractionUrlGenerator urlgen) {
            return null;
        }
        @Override
        public final void modifyScope(final Scope scope) {
            final Principal principal = this.getObject();
            // Exposes the principal as the scope's current Principal and its details as a
            // "details" map; the LinkedHashMap keeps the order in which getDetails adds entries.
            scope.setCurrent(Principal.class, principal);
            final Map<String, String> details = new LinkedHashMap<>();
            principal.getDetails(scope.getContext(), details);
            scope.setVariable("details", details);
        }
    }

    private static final String PROP_NAME_USER_DIRECTORY_CONFIGURATION_NAME = "user_directory";
    private static final String QUERY_PROP_NAME_LOOKUP_TYPE = "lookup_type";
    private static final String QUERY_PROP_NAME_EXCLUDE_EXISTING_ACCOUNTS = "exclude_existing_accounts";

    /**
     * Written by setConfiguration and read by getUserDirectory during searches; volatile so that
     * reads see the latest written value. A null or blank name means the current user directory is
     * used.
     */
    private volatile String userDirectoryName;

    @Override
    public final void setConfiguration(final Configuration config) {
        super.setConfiguration(config);
        userDirectoryName = SimpleProperties.loadString(config, PROP_NAME_USER_DIRECTORY_CONFIGURATION_NAME, null);
    }

    @Override
    public final Class<Principal> getResultType() {
        return Principal.class;
    }

    @Override
    protected final Iterator<UnifiedSearchResult<? extends Principal>> find(final UnifiedSearchFindContext<Principal> findContext) {
        final UnifiedSearchQuery query = findContext.getQuery();
        // Without any external principal type there is nothing to look up, so the lookup is
        // skipped entirely.
        if (!hasDirectoryUsers()) {
            return Collections.emptyIterator();
        }
        else {
            // Each principal is converted through resultCreator, which calls createSyntheticResult
            // with this same query.
            return CollectionsUtil.convertingIterator(findPrincipals(query), resultCreator(query));
        }
    }

    @Override
    public final UnifiedSearchResult<? extends Principal> createSyntheticResult(final UnifiedSearchQuery query, final Principal principal) {
        Objects.requireNonNull(query, "UnifiedSearchQuery");
        Objects.requireNonNull(principal, "Principal");
        // Scores with ScoredHitProviders.getScoredHit directly, not through the provider that
        // createScoredHitProvider returns.
        return new Result(new UserPrincipalObject(principal), ScoredHitProviders.getScoredHit(query, getSourceQueryProperties(query), principal));
    }

    @Override
    protected Function<? super Principal, ScoredHit> createScoredHitProvider(final UnifiedSearchFindContext<Principal> findContext) {
        return ScoredHitProviders.getDefaultPrincipalHitProvider(findContext.getQuery(), findContext.getSourceQueryProperties());
    }

    @Override
    protected UnifiedSearchResult<? extends Principal> createResult(final UnifiedSearchFindContext<Principal> findContext, final Principal principal, final ScoredHit hit) {
        return new Result(new UserPrincipalObject(principal), hit);
    }

    protected final UserDirectory getUserDirectory() {
        if (StringUtils.isBlank(userDirectoryName)) {
            // A blank or unset name falls back to the current authentication provider's directory;
            // otherwise the directory with the configured name is used.
            return AuthProvider.getCurrentUserDirectory();
        } else {
            return ConfigurationManager.getUserDirectories().getUserDirectoryForTesting(userDirectoryName);
        }
    }

    protected Iterator<? extends Principal> findPrincipals(final UnifiedSearchQuery query) {
        // The lookup groups matches by principal type; all groups are merged into one stream, so a
        // principal present under two types appears twice.
        Stream<Principal> results = getLookupMatches(query).values().stream().flatMap(Collection::stream);
        // When exclude_existing_accounts is true, principals that already have a user account are
        // dropped; the default is false.
        if (SimpleProperties.loadBoolean(getSourceQueryProperties(query), QUERY_PROP_NAME_EXCLUDE_EXISTING_ACCOUNTS, false)) {
            results = results.filter(p -> !p.hasTractionUser());
        }
        return results.iterator();
    }

    protected final Map<PrincipalType, Set<Principal>> getLookupMatches(final UnifiedSearchQuery query) {
        GetProperty queryProps = getSourceQueryProperties(query);
        // The first argument is true unless the status mode is ACTIVE, the third comes from the
        // user's address-book access check, and the last is ten times the query's maximum result
        // count, e.g. 20 gives 200.
        final LookupOptions options = new LookupOptions(getUserAccountStatusMode(queryProps) != ActiveStatusFilter.ACTIVE, true, query.getContext().getSecurityManager().checkAccessAddressBookQ(), false, query.getMaxResults() * 10);
        final Context context = query.getContext();
        try {
            // Looks up only the "external" group, with the query text as the single search term
            // and, optionally, the project named by "proj".
            return PrincipalUtil.lookup(context, getProject(context, queryProps), getUserDirectory().getName(), ImmutableSet.of("external"), getLookupType(queryProps), ImmutableSet.of(query.getText()), options);
        } catch (final AuthenticationException e) {
            // An authentication failure is logged and treated as no matches, so find yields an
            // empty iterator instead of throwing.
            Debug.logWarning(Debug.unifiedsearch, e, this + " should not have been able to be queried by this user");
            return ImmutableMap.of();
        }
    }

    protected Project getProject(final Context context, final GetProperty queryProps) {
        // The "proj" query property may hold an id or a name; an invalid project becomes null.
        return HasBasicProperties.invalidToNull(context.getSdkFactory().createProjectFromIdOrName(context, queryProps.getProperty("proj")));
    }

    protected final ActiveStatusFilter getUserAccountStatusMode(final GetProperty queryProps) {
        final GetProperty lookupOptionProps = getLookupOptionProps();
        // A configured inactive setting overrides the query: true gives EITHER, false gives ACTIVE
        // even when the query asks for inactive accounts. Without it, the query's inactive flag
        // decides, defaulting to ACTIVE.
        if (lookupOptionProps.hasProperty("inactive")) {
            if (lookupOptionProps.getBooleanProperty("inactive", false)) {
                return ActiveStatusFilter.EITHER;
            } else {
                return ActiveStatusFilter.ACTIVE;
            }
        } else if (SimpleProperties.loadBoolean(queryProps, "inactive", false)) {
            return ActiveStatusFilter.EITHER;
        }else {
            return ActiveStatusFilter.ACTIVE;
        }
    }

    protected final LookupType getLookupType(final GetProperty queryProps) {
        final String lookupTypeConfigStr = getLookupOptionProps().getProperty("type");
        // A non-blank configured type overrides the query's lookup_type; either string is parsed
        // with USER passed as the fallback.
        if (StringUtils.isNotBlank(lookupTypeConfigStr)) {
            return LookupType.fromString(lookupTypeConfigStr, LookupType.USER);
        }else {
            return LookupType.fromString(SimpleProperties.loadString(queryProps, QUERY_PROP_NAME_LOOKUP_TYPE), LookupType.USER);
        }
    }

    protected GetProperty getLookupOptionProps() {
        // Both getUserAccountStatusMode and getLookupType read their configured overrides from
        // this namespace.
        return getConfiguration().getNamespace("lookup_options");
    }

    protected final boolean hasDirectoryUsers() {
        for (final PrincipalType type : getUserDirectory().getPrincipalTypes()) {
            // A single external type is enough to return true.
            if (type.isExternal()) {
                return true;
            }
        }
        return false;
    }

    private final Function<Principal, UnifiedSearchResult<? extends Principal>> resultCreator(final UnifiedSearchQuery query) {
        // Captures the query so that every converted principal is scored against it.
        return (Principal principal) -> createSyntheticResult(query, principal);
    }
}
