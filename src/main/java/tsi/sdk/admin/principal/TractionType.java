/*
 * Provides the principal type for the traction namespace: classifying encodings, deciding which
 * principals a user may be mapped to, and searching users and groups. lookup turns the search
 * strings into one name predicate and, by lookup type, scans groups of administered projects,
 * optionally server groups, and users taken from Engine.atoms, collecting principals in
 * first-found order. Email completion and email lookup walk each user's local addresses. CURRENT
 * forwards to whichever TractionType the current user directory returns, so its behaviour follows
 * that directory at call time.
 */
package tsi.sdk.admin.principal;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.VisibleProjects;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.ForwardingPrincipalType;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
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
import tsi.sdk.props.GroupProperty;

public class TractionType extends BuiltInPrincipalType {

	public static final String NAMESPACE = "traction:";

	/**
	 * The delegate is looked up again on every call rather than cached.
	 */
	public static final ForwardingPrincipalType CURRENT = new ForwardingPrincipalType("traction") {
		@Override
		protected final PrincipalType delegate()
		{
			return TractionType.getCurrent();
		}
	};

	/**
	 * True only for a non-blank traction-namespaced encoding that differs from the given user's
	 * own encoding; e.g. user 5 holding the encoding for user 6 gives true, while a blank value or
	 * another namespace gives false.
	 */
	public static final boolean isWrongTractionPrincipalEncodingForNamedUser(int userId, String principalEncodingFromUserData)
	{
		if (StringUtils.isBlank(principalEncodingFromUserData))
			return false;

		// if it's not traction-namespaced then we're cool... we don't have anyones preferred namespace to exclude after all
		//  if that changes then we'll have to fix this
		if (!principalEncodingFromUserData.startsWith(TractionType.NAMESPACE))
			return false;

		if (principalEncodingFromUserData.equals(TractionUser.getEncodingForId(userId)))
			return false;

		return true;
	}


	public static final boolean hasInvalidTractionUserPrincipal(User_ user) throws DuplicatePrincipalMappingException
	{
		return isInvalidTractionUserPrincipalForUser(user.getPrincipalImpl(), user);
	}


	public static final boolean isInvalidTractionUserPrincipalForUser(String principalEncoding, User_ user)
	{
		if (StringUtils.isBlank(principalEncoding))
			return false;

		// Blank encodings are accepted without parsing; others are turned into a principal and
		// checked by the overload below.
		return isInvalidTractionUserPrincipalForUser(Principal_.create(null, principalEncoding), user);
	}


	/**
	 * Return true if assigning the given principal to the given user is not allowed.
	 */
	public static final boolean isInvalidTractionUserPrincipalForUser(Principal principal, User_ user)
	{
		// Rules are applied in order: missing user or principal is allowed, an invalid user is
		// always refused, a group is always refused, visitor, owner and superuser users may only
		// map to their matching built-in principal, a named traction user must carry the same id,
		// and any other principal is allowed.
		if (user == null)
			return false;

		if (principal == null)
			return false;

		if (!user.isValid())
			return true;

		if (principal.isGroup())
			return true;

		if (user.isVisitor()) {
			if (principal instanceof Visitor)
				return false;
			else
				return true; // they are trying to migrate to a visitor that is not this one
		}
		if (user.isOwner()) {
			if (principal instanceof Owner)
				return false;
			else
				return true;
		}
		if (user.isSuper()) {
			if (principal instanceof Superuser)
				return false;
			else
				return true;
		}

		if (principal instanceof TractionUser) {
			TractionUser tractionUserPrincipal = (TractionUser)principal;
			// A non-numeric id becomes Integer.MIN_VALUE, so it is refused for any user whose id
			// differs from that value.
			int principalUserId = NativeTypeConversion.stringToInt(tractionUserPrincipal.getId(), Integer.MIN_VALUE);
			if (user.getId() == principalUserId)
				return false;
			else
				return true;
		}

		return false;
	}


	public static final boolean isTractionTypePrincipalEncoding(String principalEncoding)
	{
		if (principalEncoding == null)
			return false;
		// A bare prefix test on "traction" without the colon, so it accepts more than strings
		// starting with NAMESPACE.
		return principalEncoding.startsWith("traction");
	}


	public static final TractionType getCurrent()
	{
		return AuthProvider.getCurrentUserDirectory().getPrincipalType("traction", TractionType.class);
	}


	/**
	 * Project groups are filled first, and after each project the remaining allowance is
	 * recomputed from the result size; e.g. maxResults 10 and a first project adding 4 leaves 6
	 * for the next. Returning once nothing remains also skips server groups.
	 */
	private static final void addGroupMatchesToResults(Context context, Project scopeProject, int maxResults, boolean includeServerGroups,
		Predicate<String> filter, Collection<? super Principal> results)
	{
		Predicate<GroupProperty> groupFilter = createGroupFilter(filter, scopeProject);
		VisibleProjects projs = context.getProjects();
		int remainingMax = maxResults;

		// Only projects the context may administer are searched for groups.
		for (Project proj : projs.getAdminister()) {
			addMatchesToResults(PrincipalUtil.getProjectGroupProperties(proj), scopeProject, groupFilter, results, remainingMax);
			remainingMax = maxResults - results.size();
			if (remainingMax <= 0)
				return;
		}

		// Server groups get only the remainder, so the total stays within maxResults.
		if (includeServerGroups)
			addMatchesToResults(PrincipalUtil.getServerGroupProperties(), scopeProject, groupFilter, results, remainingMax);
	}

	/**
	 * A user matches if the filter accepts the user name, then a non-blank full name, then (when
	 * checkEmailAddress is set and the options allow it) any local email address. No result cap is
	 * applied in this path.
	 */
	private static final void addMatchesToResults(Iterable<? extends User> users, Predicate<String> filter, Collection<? super Principal> results,
		boolean makeTractionPrincipal, boolean checkEmailAddress, LookupOptions options)
	{
		long start = Debug.lookup.timedStart("TractionType.addMatchesToResults");

		// only users whose principal is valid and native are considered
		for (User sdkUser : users) {
			User_ user = (User_)sdkUser;
			Principal principal = user.getPrincipalImpl();
			// Users whose principal is missing, invalid or of a non-native type are left out.
			if (principal != null && principal.isValid() && principal.getType().isNative()) {

				String name = user.getName();
				boolean matches = filter.test(name);

				if (!matches) {
					String fullname = user.getFullName();
					if (StringUtils.isNotBlank(fullname))
						matches = filter.test(fullname);
				}

				if (!matches && checkEmailAddress && options.getEmailAddressLookupOkay()) {
					matches = user.getUserDataInterpreter().getEmailAddresses().getLocal().stream().anyMatch(filter);
				}

				if (matches) {
					// For principal migration the native traction user principal is added instead
					// of whatever the user is currently mapped to.
					if (makeTractionPrincipal)
						results.add(Principal_.tractionUser(user.getId()));
					else
						results.add(user.getPrincipalImpl());
				}
			}
		}

		Debug.lookup.println("results: ", results);
		Debug.lookup.timedEnd(start);
	}

	private static void addMatchesToResults(List<GroupProperty> groups, Project scopeProject, Predicate<GroupProperty> filter,
		Collection<? super Principal> results, int maxResults)
	{
		// Zero adds nothing, a negative value means no cap, and a positive value caps the groups
		// taken after filtering; a null filter keeps every group.
		if (maxResults == 0)
			return;

		Stream<GroupProperty> matches = groups.stream();
		if (filter != null) {
			matches = matches.filter(filter);
		}

		Stream<Principal> principals = matches.map(GroupProperty::getPrincipal);
		if (maxResults > 0) {
			// The limit counts stream elements, so a group already in the results still uses up
			// one slot.
			principals = principals.limit(maxResults);
		}

		principals.forEach(results::add);
	}


	private static final Predicate<String> createNameFilter(Set<String> searches)
	{
		// Blank searches are dropped and whitespace is removed from the rest, e.g. {"  ", "Ann
		// Lee"} becomes {"AnnLee"}; with nothing left, every name passes.
		Set<String> useSearches = getNameFilterSearches(searches);
		if (useSearches.isEmpty())
			return PredicatesUtil.alwaysTrue();
		return (name -> TextSearchMatchType.CONTAINS_IN_ORDER.matchesAny(name, useSearches));
	}

	private static final Set<String> getNameFilterSearches(Set<String> searches)
	{
		if (CollectionsUtil.isNullOrEmpty(searches)) {
			return ImmutableSet.of();
		}

		return searches.stream().filter(StringUtils::isNotBlank).map(StringUtils::deleteWhitespace).collect(Collectors.toSet());
	}

	private static final Predicate<GroupProperty> createGroupFilter(Predicate<String> nameFilter, Project scopeProject)
	{
		// Groups are matched on their lookup text as seen from the scope project.
		return (groupProp -> nameFilter.test(groupProp.getTextForLookupMatch(scopeProject)));
	}

	private static final Iterable<? extends User> getUsers(LookupOptions options)
	{
		// Inactive users are included only when the options ask for them.
		return Engine.atoms.getUsers(options.getFindInactiveUsers() ? ActiveStatusFilter.EITHER : ActiveStatusFilter.ACTIVE);
	}


	//
	// Instance Methods
	//

	public TractionType(Configuration config, UserDirectory directory)
	{
		super(config, directory);
	}

	@Override
	public Set<Principal> lookup(Context context, Project scopeProject, PrincipalType.LookupType type, Set<String> searches, LookupOptions options)
	{
		// A LinkedHashSet drops duplicates while keeping first-found order.
		Set<Principal> results = new LinkedHashSet<>();

		int maxResults = options.getMaxResults();
		// A cap of zero returns at once without searching; a negative cap is turned into
		// Integer.MAX_VALUE so later arithmetic treats it as unlimited.
		if (maxResults == 0)
			return results;

		Predicate<String> nameFilter = createNameFilter(searches);

		if (maxResults < 0) 
			maxResults = Integer.MAX_VALUE;

		// GROUP searches groups only, USER_PRINCIPAL_MIGRATION searches users and adds native
		// principals, EMAIL also matches local addresses, USER_AND_GROUP adds groups before users,
		// and any other type matches users by name.
		switch (type) {
			case GROUP:
				addGroupMatchesToResults(context, scopeProject, maxResults, options.getIncludeServerGroups(), nameFilter, results);
				break;

			case USER_PRINCIPAL_MIGRATION:
				addMatchesToResults(getUsers(options), nameFilter, results, true, false, options);
				break;

			case EMAIL:
				addMatchesToResults(getUsers(options), nameFilter, results, false, true, options);
				break;

			case USER_AND_GROUP:
				addGroupMatchesToResults(context, scopeProject, maxResults, options.getIncludeServerGroups(), nameFilter, results);
				addMatchesToResults(getUsers(options), nameFilter, results, false, false, options);
				break;

			default:
				addMatchesToResults(getUsers(options), nameFilter, results, false, false, options);
				break;
		}

		return results;
	}


	@Override
	public PrincipalType.UniquePrincipalLookupResult findReplacementForUser(Context context, User user, Set<String> searches)
	{
		// Returns null when the user already maps to its native principal; otherwise the native
		// principal is offered as the single match under the user's name.
		Principal nativeForUser = TractionUser.tractionUser(user.getId());
		if (((User_)user).getPrincipalImpl().equals(nativeForUser))
			return null; // there's nothing else we have

		return PrincipalType.UniquePrincipalLookupResult.createInstanceForMatch(user.getName(), nativeForUser);
	}


	@Override
	protected Set<EmailCompletion> completeEmailAddressesImpl(Context context, String search, int maxResults, boolean includeInactive)
	{
		Set<EmailCompletion> ret = new LinkedHashSet<EmailCompletion>();

		ActiveStatusFilter statusFilter = includeInactive ? ActiveStatusFilter.EITHER : ActiveStatusFilter.ACTIVE;
		for (User_ user : Engine.atoms.getUsers(statusFilter)) {

			Principal principal = user.getPrincipalImpl();
			// Users with an invalid principal, or whose data cannot be read, are skipped; read
			// failures are logged.
			if (!principal.isValid())
				continue;

			UserData data;
			try {
				data = user.getUserData();
			} catch (IOException e) {
				Debug.logError(e, "Failed to retrieve user data for " + user);
				continue;
			}

			// add all matching emails
			UserDataInterpreter interp = User_.getUserDataInterpreter(data);
			final Set<String> localEmailAddresses = interp.getEmailAddresses().getLocal();

			// A user without local addresses is skipped entirely, including the name matches
			// below.
			if (localEmailAddresses.isEmpty())
				continue;

			final String preferredAddress = interp.getPreferredEmail();
			final String displayName = user.getDisplayName();
			final String name = user.getName();

			// add the local that match
			for (String localAddress : localEmailAddresses) {
				if (TextSearchMatchType.CONTAINS_IN_ORDER.matches(localAddress, search)) {
					// Matching addresses score 10, and the preferred one 11; e.g. a user with two
					// matching addresses, one preferred, yields scores 10 and 11.
					int bonus = 10;

					// if this is the preferred email, add one for luck
					if (localAddress.equals(preferredAddress))
						++bonus;

					ret.add(new EmailCompletion(localAddress.toLowerCase(), localAddress, displayName, bonus));
				}
			}

			// if we found a name match but weren't already added via email address, we need to add it here
			if (TextSearchMatchType.CONTAINS_IN_ORDER.matches(displayName, search))
				ret.add(new EmailCompletion(displayName.toLowerCase(), preferredAddress, displayName, 11));
			else if (!displayName.equals(name) && TextSearchMatchType.CONTAINS_IN_ORDER.matches(name, search))
				ret.add(new EmailCompletion(name.toLowerCase(), preferredAddress, name, 11));

		}
		
		// Within the cap, completions keep discovery order; above it they are sorted by natural
		// order and cut, e.g. 15 completions and maxResults 10 keep the first 10 after sorting.
		if (ret.size() <= maxResults)
			return ret;

		List<EmailCompletion> maxed = new ArrayList<EmailCompletion>(ret);
		maxed.sort(Comparator.naturalOrder());
		return new LinkedHashSet<EmailCompletion>(maxed.subList(0, maxResults));
	}

	@Override
	protected final Principal findByEmailAddress(String emailAddress)
	{
		// Returns the current principal of the first user with an exactly matching local address,
		// or null when none matches; users are not filtered by active status here.
		for (User_ user : Engine.atoms.getUsers()) {

			Principal principal = user.getPrincipalImpl();
			if (!principal.isValid())
				continue;

			UserData data;
			try {
				data = user.getUserData();
			} catch (IOException e) {
				Debug.logError(e, "Failed to retrieve user data for " + user);
				continue;
			}

			UserDataInterpreter interp = User_.getUserDataInterpreter(data);
			Set<String> localEmailAddresses = interp.getEmailAddresses().getLocal();
			for (String localAddress : localEmailAddresses) {
				if (TextSearchMatchType.EXACT.matches(localAddress, emailAddress))
					return principal;
			}
		}
		return null;
	}


	@Override
	public final PrincipalType.ManagementScope getManagementScope()
	{
		return PrincipalType.ManagementScope.TRACTION;
	}


	@Override
	protected final Principal createPrincipalForGroup(Principal.ObjectType objectType, String id, String encoding)
	{
		// Only the id is used; objectType and encoding are ignored and the group is built from its
		// definition.
		return TractionGroup.getInstance(id);
	}


	@Override
	protected final Principal createPrincipalForUser(Principal.ObjectType objectType, String id, String encoding)
	{
		// Only the id is used; objectType and encoding are ignored.
		return TractionUser.getInstance(id);
	}

}
