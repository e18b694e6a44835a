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
import com.bralatix.sdk.view.ViewAssembly;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.auth.AuthProvider;

/**
 * Provides email address auto-completion results.
 */
public class EmailCompleter extends Completer<EmailCompletion> {

    /**
     * Returns search text split into individual email addresses.
     *
     * @param queryText search text
     * @return email address, null if queryText isn't a email address or list of
     * email addresses (w/ or w/o friendly names)
     */
    public static final List<EmailAddress> getSearchEmailAddresses(final String queryText) {
        // One address without a friendly name is treated as plain search text; two or more
        // addresses, or one with a name, are looked up one by one.
        final List<EmailAddress> extracted = MailUtil.getEmailAddresses(queryText);
        switch (extracted.size()) {
            case 0:
                return null; // raw text, not an email address
            case 1:
                return extracted.getFirst().hasFriendlyName() ? extracted : null;
            default:
                return extracted;
        }
    }

    /**
     * Returns Completer.Hit objects for use by the WYSIWYG user selection UI.
     *
     * @param context user context object
     * @param queryText search text provided by the user
     * @param maxResults maximum number of search results
     * @param includeInactive whether inactive users are included
     * @return the hits, empty if the address book may not be accessed
     */
    public static final List<Completer.Hit<EmailCompletion>> getEmailHits(final Context context, String queryText, final int maxResults, final boolean includeInactive) {
        // A user without address-book access gets an empty immutable list and not an error.
        if (!context.getSecurityManager().checkAccessAddressBookQ()) {
            return ImmutableList.of();
        }
        // The text is lower-cased before parsing, so every lookup below is done in lower case.
        queryText = queryText.toLowerCase();
        final List<EmailAddress> addresses = getSearchEmailAddresses(queryText);
        return addresses == null ? getEmailHitsDefault(context, queryText, maxResults, includeInactive)
                : getEmailHitsFromAddresses(context, addresses, maxResults, includeInactive);
    }

    public static final List<Completer.Hit<EmailCompletion>> getEmailHitsFromAddresses(final Context context, final List<EmailAddress> addresses, final int maxResults, final boolean includeInactive) {
        // build up a collection of completions for each search query that generated matches
        final Map<String, ArrayList<EmailCompletion>> query2matches = new LinkedHashMap<>();
        final UserDirectory directory = AuthProvider.getCurrentUserDirectory();
        try (Resource t = startTimer()) {
            for (final EmailAddress address : addresses) {
                // email may have matched this query
                final String emailAddress = address.getAddress();
                // maxResults limits each lookup on its own, so mergeSearch may receive more than
                // maxResults hits in total.
                final Set<EmailCompletion> ec = directory.completeEmailAddresses(context, emailAddress, maxResults, includeInactive);
                if (!ec.isEmpty()) {
                    query2matches.put(emailAddress, new ArrayList<>(ec));
                }
                // ... or name may have matched this or some other query
                if (address.hasFriendlyName()) {
                    final String friendlyName = address.getFriendlyName();
                    // skip a name equal to the address, which was already searched
                    if (!emailAddress.equalsIgnoreCase(friendlyName)) {
                        final Set<EmailCompletion> names = directory.completeEmailAddresses(context, friendlyName, maxResults, includeInactive);
                        if (!names.isEmpty()) {
                            query2matches.put(friendlyName, new ArrayList<>(names));
                        }
                    }
                }
            }
            // When exactly one query matched, its hits are used directly and no merge is needed.
            switch (query2matches.size()) {
                case 0:
                    // This returns a new mutable empty list, unlike the immutable one returned
                    // when access is denied.
                    return new ArrayList<>(0);
                case 1:
                    return searchOnly(context, query2matches.entrySet().iterator().next());
                default:
                    return mergeSearch(context, query2matches);
            }
        }
    }

    private static final List<Completer.Hit<EmailCompletion>> getEmailHitsDefault(final Context context, final String queryText, final int maxResults, final boolean includeInactive) {
        try (Resource t = startTimer()) {
            return search(context, queryText, AuthProvider.getCurrentUserDirectory().completeEmailAddresses(context, queryText, maxResults, includeInactive));
        }
    }

    /**
     * Both the stats timer and the meter timer cover the same lookup, and closing the returned
     * Resource stops both of them.
     */
    private static final Resource startTimer() {
        return MultiTimer.forTimers(Stats.searchEmailAddresses.getTimer(), Meter.searchEmailAddresses.getTimer()).start();
    }

    public EmailCompleter(final ViewAssembly va) {
        super(va);
    }

    @Override
    protected Collection<Completer.Hit<EmailCompletion>> getHits(final String queryText, final boolean includeInactive) {
        return EmailCompleter.getEmailHits(context, queryText, getMaximumResults(), includeInactive);
    }
}
