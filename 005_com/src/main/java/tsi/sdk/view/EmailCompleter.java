package tsi.sdk.view;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.MultiTimer;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.meter.Meter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.auth.AuthProvider;

/**
 * Does look-up of users in the index of the current user directory.
 *
 */
public class EmailCompleter extends Completer<EmailCompletion> {

	public EmailCompleter() {
		super();
	}

	/**
	 * Determine if the given query text includes any e-mail
	 * addresses or named recipients that we might get 
	 * useful matches with.
	 * @param queryText the looked-for string
	 * @return a list of one or more E-mail addresses ready for searching,
	 * or null if there are none or only a single one without a friendly name
	 * */
	public static final List<EmailAddress> getSearchEmailAddresses(final String queryText) {
		List<EmailAddress> extracted = MailUtil.getEmailAddresses(queryText);
		switch (extracted.size()) {
		case 0:
			return null;
		case 1:
			return extracted.getFirst().hasFriendlyName() ? extracted : null;
		default:
			return extracted;
		}
	}

	/** Given a search string, returns a list of email completion objects 
	 * that correspond to the user directory's idea of who likely matches 
	 * that content.
	 * @param context the current operating context
	 * @param queryText the string for which to search 
	 * @param maxResults the maximum number of items to be returned
	 * @return a list of 0 or more Hit objects.*/
	public static final List<Hit<EmailCompletion>> getEmailHits(final Context context, final String queryText, final int maxResults, final boolean includeInactive) {
		// If this user is not authorized to search the address book, then we provide them no results.
		if (! context.getSecurityManager().checkAccessAddressBookQ()) {
			return ImmutableList.of();	// Return no results.
		}
		
		// The query is lower-cased once, so address extraction and the default search both see the
		// same text.
		final String optimizingQueryText = queryText.toLowerCase();
		final List<EmailAddress> addresses = getSearchEmailAddresses(optimizingQueryText);
		if (addresses == null) {
			return getEmailHitsDefault(context, optimizingQueryText, maxResults, includeInactive);
		} else {
			return getEmailHitsFromAddresses(context, addresses, maxResults, includeInactive);
		}
	}
	
	public static final List<Hit<EmailCompletion>> getEmailHitsFromAddresses(final Context context, final List<EmailAddress> addresses, final int maxResults, final boolean includeInactive) {
		/* If the original user query was a friendly name followed by
		 * an address, we search for hits matching the address and,
		 * separately, hits matching the friendly name. */
		Map<String,ArrayList<EmailCompletion>> query2matches = new LinkedHashMap<String,ArrayList<EmailCompletion>>();
		UserDirectory directory = AuthProvider.getCurrentUserDirectory();
		/* A single timer covers all of the searches below. */
		try (Resource resource = startTimer()) {
			for (EmailAddress address : addresses) {
				String queryText = address.getAddress();
				Set<EmailCompletion> results = directory.completeEmailAddresses(context, queryText, maxResults, includeInactive);
				if (! results.isEmpty()) {
					// The map is a LinkedHashMap, so merging keeps the order in which the queries
					// were made.
					query2matches.put(queryText, new ArrayList<EmailCompletion>(results));
				}

				if (address.hasFriendlyName()) {
					String friendlyName = address.getFriendlyName();
					// A friendly name equal to the address is skipped, so the same query is never
					// run twice.
					if (! queryText.equalsIgnoreCase(friendlyName)) {
						queryText = friendlyName;
						results = directory.completeEmailAddresses(context, queryText, maxResults, includeInactive);
						if (! results.isEmpty()) {
							query2matches.put(queryText, new ArrayList<EmailCompletion>(results));
						}
					}
				}
			}

			// Only queries that produced results are counted here. One result set is returned as
			// is, and several are merged.
			switch (query2matches.size()) {
			case 0:
				return new ArrayList<Hit<EmailCompletion>>(0);
			case 1:
				/* Just return the only results we have available. */
				return searchOnly(context, query2matches.entrySet().iterator().next());
			default:
				return mergeSearch(context, query2matches);
			}
		}
	}

	/* Default search implementation.
	 * @param context - the current run-time context
	 * @param queryText - the search text to test
	 * */
	private final static List<Hit<EmailCompletion>> getEmailHitsDefault(final Context context, final String queryText, final int maxResults, final boolean includeInactive) {
		try (Resource resource = startTimer()) {
			return search(context, queryText, AuthProvider.getCurrentUserDirectory().completeEmailAddresses(context, queryText, maxResults, includeInactive));
		}
	}

	/**
	 * Invoke this when the search of e-mail addresses is started.
	 * @return a resource that must be closed.
	 **/
	private static final Resource startTimer() {
		// The returned resource must be closed to stop both the Stats and Meter timers, which is
		// why callers use try-with-resources.
		return MultiTimer.forTimers(Stats.searchEmailAddresses.getTimer(), Meter.searchEmailAddresses.getTimer()).start();
	}
	
	@Override
	protected Collection<Hit<EmailCompletion>> getHits(String queryText, boolean includeInactive) {
		return getEmailHits(context, queryText, getMaximumResults(), includeInactive);
	}
}
