package tsi.sdk.admin.principal;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminContext;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.ForwardingPrincipalType;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserData;
import core.traction.journal.atom.data.UserDataInterpreter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.auth.AuthProvider;
import tsi.sdk.admin.AdminContext_;
import tsi.sdk.props.GroupProperty;

/**
 * A {@link PrincipalType.ManagementScope#TRACTION} type of principal that represents Traction users and groups directly.
 * A Traction user is identified by its numeric ID attached to the "traction" namespace.
 */
public class TractionType extends BuiltInPrincipalType {

	// the namespace used for backing this type
	public static final String NAMESPACE = "traction:";

    /**
     * A placeholder for the current native Traction principal type. Instead of holding on to a particular type, it forwards
     * all functionality to the type obtained from the current user directory at the time the method is called.
     * This means that if an operation is spread over multiple calls, it is possible that the type will change during this operation.
     */
    public static final ForwardingPrincipalType CURRENT = new ForwardingPrincipalType() {
        @Override
        protected final PrincipalType delegate() { return getCurrent(); }
    };

    /**
     * Checks to see whether the encoding appears to be modeled on a Traction-style encoding, but is not the correct value for a particular user.
     * Returns <tt>false</tt> if the principal encoding is not a Traction-user encoding, or it is one and it is correct for the specified user.
     */
    public static final boolean isWrongTractionPrincipalEncodingForNamedUser(final int userId, final String principalEncodingFromUserData) {
        // A blank or missing encoding is treated as not Traction-style at all, so it is never
        // reported as wrong.
        if(StringUtils.isBlank(principalEncodingFromUserData)) return false;
        if(!principalEncodingFromUserData.startsWith(TractionType.NAMESPACE)) return false;
        // Only an exact match with the encoding for this id counts as correct; for user 42 that is
        // the prefix followed by "42", and anything else under the namespace is wrong.
        if(principalEncodingFromUserData.equals(TractionUser.getEncodingForId(userId))) return false;
        return true;
    }
    /**
     * True if the {@link Principal} for the specified {@link User} is a reserved Traction
     * encoding and not the correct one for the User.  Traction-reserved encodings include:
     * <ul>
     *   <li>{@link Visitor}</li>
     *   <li>{@link Owner}</li>
     *   <li>{@link Superuser}</li>
     *   <li>{@link TractionUser}</li>
     * </ul>
     * <br>
     * The {@link Principal} is invalid if any of the following conditions are true:
     * <ul>
     *   <li>{@link User} is invalid</li>
     *   <li>{@link Principal} is a group</li>
     *   <li>{@link User} is a built-in user AND the {@link Principal} is not the built-in equivalent {@link Principal}</li>
     *   <li>{@link User} is not a built-in user AND the {@link Principal} is a {@link TractionUser} with a mismatching {@link TractionUser#getId()}</li>
     * </ul>
     */
    public static final boolean hasInvalidTractionUserPrincipal(final User_ user) throws DuplicatePrincipalMappingException {
        return isInvalidTractionUserPrincipalForUser(user.getPrincipalImpl(), user);

    }

    /**
     * Returns true if the specified {@link Principal} encoding is represents a {@link TractionUser} that
     * does not match the specified {@link User}.  Returns false if the specified {@link User} does not appear to be
     * attempting to use a {@link TractionUser} reserved encoding, or if the principal encoding matches the reserved
     * encoding for the specified {@link User}.
     *
     */
    public static final boolean isInvalidTractionUserPrincipalForUser(final String principalEncoding, final User_ user) {
        if(StringUtils.isBlank(principalEncoding)) return false;
        // Parses the encoding without a type hint so it resolves to whichever principal class the
        // encoding names, then applies the object-based checks.
        return isInvalidTractionUserPrincipalForUser(Principal_.create(null, principalEncoding),user);
    }

    /**
     * True if the {@link User} is invalid, the {@link Principal} is a group, the {@link User} is a built-in user and the
     * {@link Principal} is not the matching {@link Visitor}, {@link Owner} or {@link Superuser}, or the {@link Principal}
     * is a {@link TractionUser} whose {@link TractionUser#getId()} does not match {@link User#getId()}.
     */
    public static final boolean isInvalidTractionUserPrincipalForUser(final Principal principal, final User_ user) {
        // Missing user or principal is reported as not invalid rather than invalid, so callers
        // cannot use false as proof of a match.
        if(user==null) return false;
        if(principal==null) return false;
        // An invalid user makes any principal invalid, and a group can never be a user's
        // principal; both checks run before the built-in user checks.
        if(!user.isValid()) return true;
        if(principal.isGroup()) return true;

        // Each built-in user may only map to its own built-in principal class; this is checked
        // before the TractionUser id comparison so a built-in user never falls through to it.
        if(user.isVisitor()) {
            if(principal instanceof Visitor) return false;
            return true;
        }
        if(user.isOwner()) {
            if(principal instanceof Owner) return false;
            else return true;
        }
        if(user.isSuper()) {
            if(principal instanceof Superuser) return false;
            return true;
        }
        // a {@link Principal} for a traction user
        if(principal instanceof TractionUser) {
            final TractionUser tractionUserPrincipal = (TractionUser)principal;
            // An unparseable id becomes Integer.MIN_VALUE, which never equals a real user id, so a
            // malformed TractionUser id always counts as a mismatch.
            final int principalUserId = NativeTypeConversion.stringToInt(tractionUserPrincipal.getId(),Integer.MIN_VALUE);
            if(user.getId()==principalUserId) return false;
            else return true;
        }
        // don't have the tools to process any other principal type
        return false;

    }

    /**
     * True if the specified {@link Principal} encoding is in the Traction namespace used for principal types that only Traction uses
     */
    public static final boolean isTractionTypePrincipalEncoding(String principalEncoding) {
        if(principalEncoding==null) return false;
        // Matches the bare "traction" prefix without the colon, so it is looser than NAMESPACE and
        // also accepts encodings such as "tractionX".
        return principalEncoding.startsWith("traction");

    }

	/**
	 * @return the {@link TractionType} registered with the current user directory
	 */
	public static final TractionType getCurrent() {
        // Looked up on every call, so the result can differ between calls if the user directory is
        // replaced.
        return AuthProvider.getCurrentUserDirectory().getPrincipalType("traction",TractionType.class);
    }

    /**
     * Adds the {@link Predicate}'s matching {@link GroupProperty} objects of the administered projects, and optionally
     * the server groups, to the {@code results Collection}
     */
    private static final void addGroupMatchesToResults(final Context context, final Project scopeProject, final AdminContext_ admin, final int maxResults, final boolean includeServerGroups, final Predicate<String> filter, final Collection<? super Principal> results) {
        final Predicate<GroupProperty> groupFilter = createGroupFilter(filter,scopeProject);
        // consider groups first -- give preference to the groups in admin projects
        final ProjectSet projs = context.getProjects();
        // The limit is shared across projects: after each project the remaining budget is
        // recomputed from the total collected, e.g. max 10 with 7 found leaves 3.
        int remainingMax = maxResults;
        for(final Project proj : projs.getAdminister()) {
            addMatchesToResults(admin.getProjectGroups(proj), scopeProject, groupFilter, results, remainingMax);
            remainingMax = maxResults - results.size();
            // Stops before server groups once the budget is used up, so admin-project groups take
            // precedence.
            if(remainingMax<=0) return;
        }
        // Server groups get only the remaining budget, so the total stays within the limit.
        if(includeServerGroups) addMatchesToResults(admin.getServerGroups(), scopeProject, groupFilter, results, remainingMax);
    }

    private static final void addMatchesToResults(final Iterable<? extends User> users, final Predicate<String> filter, final Collection<? super Principal> results, final boolean makeTractionPrincipal, final boolean checkEmailAddress, final LookupOptions options) {
        final long start = Debug.lookup.timedStart("TractionType.addMatchesToResults");
        for(final User sdkUser : users) {
            // kinda lame, but will work for the moment
            final User_ user = (User_)sdkUser;
            final Principal principal = user.getPrincipalImpl();
            // Users without a valid native-type principal are never offered, even if their name
            // matches.
            if(principal==null || !principal.isValid() || !principal.getType().isNative()) continue;
            final String name = user.getName();
            // Tries the account name first, then the full name, then local email addresses,
            // stopping at the first match.
            boolean matches = filter.test(name);
            if(!matches) {
                final String fullname = user.getFullName();
                if(StringUtils.isNotBlank(fullname)) {
                    matches = filter.test(fullname);
                }
            }
            // Email matching needs both the caller's flag and the lookup options to allow it.
            if(!matches && checkEmailAddress && options.getEmailAddressLookupOkay()) {
                // for completeness, check local email addresses of native users too
                matches = user.getUserDataInterpreter().getEmailAddresses().getLocal().stream().anyMatch(filter);
            }
            if(matches) {
                if(makeTractionPrincipal) {
                    // Migration lookups return the native TractionUser principal for the id
                    // instead of the user's current principal.
                    results.add(Principal_.tractionUser(user.getId()));
                } else {
                    results.add(user.getPrincipalImpl());
                }
            }
        }
        Debug.lookup.println("results: ",results);
        Debug.lookup.timedEnd(start);
    }

    private static void addMatchesToResults(final List<GroupProperty> groups, final Project scopeProject, final Predicate<GroupProperty> filter, final  Collection<? super Principal> results, final int maxResults) {
        // Zero means no results; a negative value means no limit, since limit is applied only when
        // positive.
        if(maxResults==0) return; // can't find, kinda edge case
        Stream<GroupProperty> matches = groups.stream();
        if(filter!=null) matches = matches.filter(filter);
        Stream<Principal> principals = matches.map(GroupProperty::getPrincipal);
        if(maxResults>0) principals = principals.limit(maxResults);
        principals.forEach(results::add);
    }



    /**
     * If the set of {@code searches} is <tt>null</tt>, empty or only blank.. then returns a {@link Predicate} that always passes.
     * Otherwise returns a {@link Predicate} that matches using {@link TextSearchMatchType#CONTAINS_IN_ORDER} against
     * the tested {@link String}
     */
    private static final Predicate<String> createNameFilter(final Set<String> searches) {
        final Set<String> useSearches = getNameFilterSearches(searches);
        // No usable search terms means every name passes.
        if(useSearches.isEmpty()) return PredicatesUtil.alwaysTrue();
        return name -> TextSearchMatchType.CONTAINS_IN_ORDER.matchesAny(name, useSearches );
    }

    /**
     * Returns a new {@link Set} of {@link String}s that should be used to perform text-based matching.
     */
    private static final Set<String> getNameFilterSearches(final Set<String> searches) {
        if(CollectionsUtil.isNullOrEmpty(searches)) return ImmutableSet.of();
        return searches.stream()
                // filter out blank names
                .filter(StringUtils::isNotBlank)
                // remove whitespace for searching
                .map(StringUtils::deleteWhitespace)
                .collect(Collectors.toSet());
    }

    private static final Predicate<GroupProperty> createGroupFilter(final Predicate<String> nameFilter, final Project scopeProject) {
        // The text matched is the group's lookup text for the scope project, not just its name.
        return groupProp -> nameFilter.test(groupProp.getTextForLookupMatch(scopeProject));
    }

    private static final Iterable<? extends User> getUsers(final AdminContext admin, final LookupOptions options) {
        final Iterable<? extends User> users = admin.getUsers(false); // get an unfiltered list and we will filter it here.
        // Inactive users are filtered out lazily unless the options ask for them.
        if(options.getFindInactiveUsers()) return users;
        return Iterables.filter(users,User::isActive);
    }

    @Override
    public Set<Principal> lookup(final Context context, final Project scopeProject, final LookupType type, final Set<String> searches, final LookupOptions options) {
        final Set<Principal> results = new LinkedHashSet<>();
        int maxResults = options.getMaxResults();
        // Zero asks for no results, so no admin context or filter is built.
        if(maxResults==0) return results;
        final AdminContext_ admin = new AdminContext_();
        final Predicate<String> nameFilter = createNameFilter(searches);
        // Negative means unlimited; only group lookups use this limit, while user lookups return
        // every match.
        if(maxResults<0) maxResults = Integer.MAX_VALUE;

        // Results go into an insertion-ordered set, so for USER_AND_GROUP groups come before users
        // and duplicates appear once.
        switch(type) {
        case GROUP:
            addGroupMatchesToResults(context, scopeProject, admin, maxResults, options.getIncludeServerGroups(), nameFilter, results);
            break;
        case USER_PRINCIPAL_MIGRATION:
            addMatchesToResults(getUsers(admin,options), nameFilter, results, true, false, options);
            break;
        case EMAIL:
            addMatchesToResults(getUsers(admin,options), nameFilter, results, false, true, options);
            break;
        case USER_AND_GROUP:
            addGroupMatchesToResults(context, scopeProject, admin, maxResults, options.getIncludeServerGroups(), nameFilter, results);
            addMatchesToResults(getUsers(admin,options), nameFilter, results, false, false, options);
            break;
        default:
            addMatchesToResults(getUsers(admin,options), nameFilter, results, false, false, options);
            break;
        }

        return results;
    }

    /**
     * If the Traction {@link User}'s principal is different from the expected TractionType{@link TractionUser} {@link Principal},
     * then return a {@link PrincipalType.UniquePrincipalLookupResult} indicating that we can "find" the new TractionType{@link TractionUser} principal
     * from the specified {@link User}.  Otherwise, return <tt>null</tt>, since we will not find a replacement {@link Principal} for the {@link User}.
     */
    @Override
    public UniquePrincipalLookupResult findReplacementForUser(final Context context, final User user, final Set<String> searches) {
        final Principal nativeForUser = TractionUser.tractionUser(user.getId());
        // better way to avoid calling matchesPrincipal (which results in traction: being returned as a possible replacement for Active Directory users)?
        if(((User_)user).getPrincipalImpl().equals(nativeForUser)) return null;
        return UniquePrincipalLookupResult.createInstanceForMatch(user.getName(), nativeForUser);
    }

    @Override
    protected Set<EmailCompletion> completeEmailAddressesImpl(final Context context, final String search, final int maxResults, final boolean includeInactive) {
        final Set<EmailCompletion> ret = new LinkedHashSet<>();
        // Inactive users are included only on request.
        final ActiveStatusFilter statusFilter = includeInactive ? ActiveStatusFilter.EITHER : ActiveStatusFilter.ACTIVE;
        for(final User_ user : Engine.atoms.getUsers(statusFilter)) {
            // only include the user if the principal is valid
            final Principal principal = user.getPrincipalImpl();
            // Users with an invalid principal are skipped before their user data is read.
            if(!principal.isValid()) continue;
            final UserData data;
            try {
                data = user.getUserData();
            } catch(final IOException e) {
                // A user whose data cannot be read is logged and skipped, so one bad record does
                // not fail the whole completion.
                Debug.logError(e,"Failed to retrieve user data for "+user);
                continue;
            }
            final UserDataInterpreter interp = User_.getUserDataInterpreter(data);
            final Set<String> localEmailAddresses = interp.getEmailAddresses().getLocal();
            // Users without a local email address add no completions, even for their names.
            if(localEmailAddresses.isEmpty()) continue;
            final String preferredAddress = interp.getPreferredEmail();

            final String displayName = user.getDisplayName();
            final String name = user.getName();
            for(final String localAddress : localEmailAddresses) {
                if(TextSearchMatchType.CONTAINS_IN_ORDER.matches(localAddress, search)) {
                    // the preferred address ranks slightly higher
                    final int bonus = localAddress.equals(preferredAddress) ? 11 : 10;
                    ret.add(new EmailCompletion(localAddress.toLowerCase(), localAddress, displayName, bonus));
                }
            }
            if(TextSearchMatchType.CONTAINS_IN_ORDER.matches(displayName, search)) {
                // Name matches complete to the preferred address; the account name is tried only
                // when it differs from the display name, to avoid a duplicate entry.
                ret.add(new EmailCompletion(displayName.toLowerCase(), preferredAddress, displayName, 11));
            } else if(!displayName.equals(name)) {
                if(TextSearchMatchType.CONTAINS_IN_ORDER.matches(name, search)) {
                    ret.add(new EmailCompletion(name.toLowerCase(), preferredAddress, name, 11));
                }
            }
        }
        // Results are sorted only when there are more than maxResults; otherwise they stay in
        // discovery order.
        if(ret.size()<=maxResults) return ret;
        final List<EmailCompletion> maxed = new ArrayList<EmailCompletion>(ret);
        maxed.sort(Comparator.naturalOrder());
        return new LinkedHashSet<>(maxed.subList(0, maxResults));
    }

    @Override
    protected final Principal findByEmailAddress(final String emailAddress) {
        // Searches all users returned by the no-argument call and returns the first exact local
        // address match; a later user with the same address is never found.
        for(final User_ user : Engine.atoms.getUsers()) {
            // only include the user if the principal is valid
            final Principal principal = user.getPrincipalImpl();
            if(!principal.isValid()) continue;
            final UserData data;
            try {
                data = user.getUserData();
            } catch(final IOException e) {
                Debug.logError(e,"Failed to retrieve user data for "+user);
                continue;
            }
            final UserDataInterpreter interp = User_.getUserDataInterpreter(data);
            final Set<String> localEmailAddresses = interp.getEmailAddresses().getLocal();
            for(final String localAddress : localEmailAddresses) {
                if(TextSearchMatchType.EXACT.matches(localAddress, emailAddress)) {
                    // found it
                    return principal;
                }
            }
        }
        // found nothing
        return null;
    }

    @Override
    public final ManagementScope getManagementScope() {
        return ManagementScope.TRACTION;
    }

    @Override
    protected final Principal createPrincipalForGroup(final Principal.ObjectType objectType, final String id, final String encoding) {
        // The object type and encoding are ignored; the principal is rebuilt from the id alone.
        return TractionGroup.getInstance(id);
    }

    @Override
    protected final Principal createPrincipalForUser(final Principal.ObjectType objectType, final String id, final String encoding) {
        return TractionUser.getInstance(id);
    }

}
