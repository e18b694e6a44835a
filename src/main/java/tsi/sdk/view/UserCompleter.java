package tsi.sdk.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.admin.UserCompletion;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Autocompletes users by username, full name and, for permitted callers, email addresses.
 */
public final class UserCompleter extends Completer<UserCompletion>
{
	/**
	 * Finds users matching the specified query text. If
	 * the caller does not have status to view email addresses then query text
	 * representing email addresses are ignored.
	 *
	 * @param context search context
	 * @param queryText users to match
	 * @param inactive whether to include inactive users
	 * @return list of hits
	 */
	public static final List<Hit<UserCompletion>> findUsers(Context context, String queryText, boolean inactive) {

		final List<Hit<UserCompletion>> list;
		// The query is lowercased once here; fillMatches and search get the lowercased text.
		queryText = queryText.toLowerCase();
		// The timer resource is closed on every exit, including exceptions.
		try (Resource runningTimer = Stats.searchUsers.getTimer().start()) {
			final ArrayList<UserCompletion> matches = new ArrayList<>();
			fillMatches(context, queryText, matches, inactive);
			list = search(context, queryText, matches);
		}

		return list;
	}
	
	/**
	 * Fills the specified collection with all matching users.
	 * @param context search context
	 * @param queryText users to match
	 * @param matches collection that will be filled
	 */
	private final static void fillMatches(Context context, String queryText, Collection<UserCompletion> matches, boolean inactive) {

		final boolean canSeeEmailAddresses = context.getSecurityManager().checkAccessAddressBookQ();
		final UserSet users = context.getJournal().getUsers();
		final UserIterator iter = inactive ? users.getAll() : users.getActive();

		while (iter.hasNext()) {
			final User user = iter.next();
			final String username = user.getName();
			final String fullname = user.getFullName();
			final String displayName = user.getDisplayName();
			final String primary = StringUtils.defaultString(user.getPreferredEmail(context));
			// Each user adds one candidate keyed by username and one by full name, so one user can
			// match twice.
			matches.add(new UserCompletion(username, username, fullname, primary, user.getId(), displayName));
			matches.add(new UserCompletion(fullname, username, fullname, primary, user.getId(), displayName));
			// Without address-book access, email addresses are never added as candidates, so email
			// queries find nothing by address.
			if (!canSeeEmailAddresses) continue;	
			for (String email : user.getEmailAddresses(context)) {
				// Email candidates carry that email as the address, while the name entries carry
				// the preferred email or an empty string.
				matches.add(new UserCompletion(email, username, fullname, email, user.getId(), displayName));
			}
		}
	}
	
	public UserCompleter(ViewAssembly inAssembly)
	{
		super(inAssembly);
	}

	@Override
	protected final Collection<Hit<UserCompletion>> getHits(String queryText, boolean fetchInactive) {
		return findUsers(context, queryText, fetchInactive);
	}
}
