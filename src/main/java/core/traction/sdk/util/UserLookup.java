/*
 * Finds users by email address in the current user directory and by principal encoding among
 * stored users. Each directory search is a RequestTask run through SuperUserTaskService. Its
 * execute stores only user ids in a volatile field. The public methods read that field after
 * runTask returns and turn the ids into User_ objects through Engine.atoms. The principal lookup
 * first treats the encoding as a user encoding and then falls back to an exact field search,
 * throwing when several accounts match.
 */
package core.traction.sdk.util;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.search.UserQueryMatchField;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataQuery;
import core.traction.journal.atom.data.UserDataUtil;
import core.traction.server.background.SuperUserTaskService;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.auth.AuthProvider;
import tsi.sdk.admin.principal.TractionUser;

public final class UserLookup {

	private UserLookup() {
		// hide constructor
	}

	// DIRECTORY LOOKUP

	public static final boolean emailAddressIsAvailable(String emailAddress) {
		// Available only when the directory reports no unique match; a failed search reads as
		// not available.
		var task = new FindUniqueUserByDirectoryEmailSearchTask(emailAddress);
		// If the directory search throws, onError sets failed and leaves result null.
		SuperUserTaskService.getInstance().runTask(task);
		// An error counts as not available, so a failed search is not mistaken for an unused
		// address.
		if (task.failed) {
			return false;
		}
		User_ user = task.getUser();
		if (user == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gives null both when no unique match exists and when the search failed; callers cannot tell
	 * the two apart.
	 */
	public static final User_ getUniqueUserFromDirectoryEmailFind(String emailAddress) {
		var task = new FindUniqueUserByDirectoryEmailSearchTask(emailAddress);
		SuperUserTaskService.getInstance().runTask(task);
		return task.getUser();
	}

	public static final Set<User_> getUsersFromDirectoryEmailFind(String emailAddress) {
		var task = new FindUsersByDirectoryEmailSearchTask(emailAddress);
		SuperUserTaskService.getInstance().runTask(task);
		return task.getUsers();
	}

	/**
	 * Returns a single {@code User_} instance if any match was found in the
	 * directory (or <code>null</code> otherwise).
	 */
	public static final User_ getAnyUserFromDirectoryEmailFind(String emailAddress) {
		var task = new FindUsersByDirectoryEmailSearchTask(emailAddress);
		SuperUserTaskService.getInstance().runTask(task);

		Set<User_> multi = task.getUsers();
		// getUsers keeps the directory's order, so this is the first user the directory reported.
		if (multi.isEmpty()) {
			return null;
		} else {
			return multi.iterator().next();
		}
	}

	private abstract static class AbstractDirectoryEmailSearchTask implements RequestTask {

		protected final String emailAddress;

		AbstractDirectoryEmailSearchTask(String emailAddress) {
			this.emailAddress = emailAddress;
		}
	}

	private static final class FindUniqueUserByDirectoryEmailSearchTask extends AbstractDirectoryEmailSearchTask {

		/**
		 * Stays null when the directory finds no unique user or the search fails.
		 */
		private volatile Integer result;

		/**
		 * Set when the search reports an error through onError.
		 */
		private volatile boolean failed;

		public FindUniqueUserByDirectoryEmailSearchTask(String emailAddress) {
			super(emailAddress);
		}

		@Override
		public final void execute(Context context) {
			User user = AuthProvider.getCurrentUserDirectory().findUniqueUserByEmailAddress(context, emailAddress);
			if (user != null) {
				// Only the id is kept; getUser fetches the User_ from Engine.atoms when asked.
				result = user.getId();
			}
		}

		@Override
		public final void onError(Exception e) {
			failed = true;
			Debug.logError(e,
					"Failed to perform search for unique user via UserDirectory email search (" + emailAddress + ")");
		}

		@Override
		public final String getId() {
			// The id includes the address, so searches for different addresses get different task
			// ids.
			return "lookup-unique-user-by-address-" + emailAddress;
		}

		public final User_ getUser() {
			if (result == null) {
				return null;
			} else {
				return Engine.atoms.getUser(result);
			}
		}
	}

	private static final class FindUsersByDirectoryEmailSearchTask extends AbstractDirectoryEmailSearchTask {

		private volatile Set<Integer> result;

		private FindUsersByDirectoryEmailSearchTask(String emailAddress) {
			super(emailAddress);
		}

		@Override
		public final void execute(Context context) {
			Set<User> users = AuthProvider.getCurrentUserDirectory().findUsersByEmailAddress(context, emailAddress);
			// A null or empty directory answer becomes an empty set, so getUsers returns an empty
			// set.
			if (users == null || users.isEmpty()) {
				result = ImmutableSet.of();
			} else {
				// The LinkedHashSet keeps the directory's order and collapses repeated ids into
				// one.
				result = users.stream().mapToInt(User::getId).boxed()
						.collect(Collectors.toCollection(LinkedHashSet::new));
			}
		}

		@Override
		public final void onError(Exception e) {
			Debug.logError(e,
					"Failed to perform search for users via UserDirectory email search (" + emailAddress + ")");
		}

		@Override
		public final String getId() {
			return "";
		}

		public final Set<User_> getUsers() {
			// Result is still null if execute never finished, for example after an error.
			if (result == null || result.isEmpty()) {
				return ImmutableSet.of();
			} else {
				return ImmutableSet.copyOf(result.stream().map(Engine.atoms::getUser).iterator());
			}
		}
	}

	// TRACTION USER LOOKUP

	public static final User_ findUserByPrincipalInternal(String principalEncoding) throws IllegalStateException {
		// Uses the engine's default atom factory, which returns plain User_ objects.
		return findUserByPrincipalInternal(principalEncoding, Engine.atoms);
	}

	public static final <U extends User_> U findUserByPrincipalInternal(String requestedPrincipalEncoding,
			AtomFactory<?, U, ?, ?, ?, ?> atoms) throws IllegalStateException {
		// Null, empty or whitespace-only encodings match no one.
		if (StringUtils.isBlank(requestedPrincipalEncoding)) {
			return null;
		}
		U fromId = TractionUser.getNamedUserForTractionUserEncoding(requestedPrincipalEncoding, atoms);
		// A decoded user counts only if it is valid; otherwise the exact search below is tried.
		if (fromId != null && fromId.isValid()) {
			String actualPrincipalEncoding = fromId.getPrincipalEncoding();

			// an account whose own encoding differs from the requested one is not a match
			if (!StringUtils.isBlank(actualPrincipalEncoding)
					&& !requestedPrincipalEncoding.equals(actualPrincipalEncoding)) {
				// This mismatch ends the lookup without the search fallback. An account with a
				// blank encoding still matches.
				return null;
			}
			return fromId;
		}

		Iterator<User_> results = UserDataUtil
				.findUsers(UserLookup.getQueryForExactPrincipalSearch(requestedPrincipalEncoding),
						Meter.searchFindUserByPrincipal.getTimer())
				.iterator();

		U oneResult = null;
		if (results.hasNext()) {
			// The match is fetched again through the given atoms so the result has type U.
			oneResult = atoms.getUser(results.next().getId());
		}
		// With no results this returns null, and with exactly one it returns that user.
		if (!results.hasNext()) {
			return oneResult;
		}
		// The first result was already consumed, so 1 is added; with three matches, two remain,
		// and the message reports 3.
		int count = Iterators.size(results) + 1;
		throw new IllegalStateException("There appear to be " + count + " user accounts which all share the principal "
				+ requestedPrincipalEncoding);
	}

	private static final UserDataQuery getQueryForExactPrincipalSearch(String principalEncoding) {
		// Unlimited exact-match query on the principal-encoding field, so every duplicate is
		// counted.
		return UserDataUtil.getUnlimitedSingleFieldInternalUserDataQuery(principalEncoding,
				TextSearchMatchType.EXACT, UserQueryMatchField.PRINCIPAL_ENCODING);
	}
}
