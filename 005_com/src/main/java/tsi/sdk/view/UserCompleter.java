/*
 * Supplies user completions to Completer. getHits delegates to findUsers, which lowercases the
 * query, times the search under Stats.searchUsers, and collects candidate UserCompletion entries
 * with fillMatches. The inherited search then matches those entries against the query. Each user
 * adds one entry keyed by username and one by full name, plus one per email address when the
 * viewer may see the address book.
 */
package tsi.sdk.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.admin.UserCompletion;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.util.Stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds users matching a search string, intended for use with {@link Completer}.
 */
public final class UserCompleter extends Completer<UserCompletion> {

   public static final List<Hit<UserCompletion>> findUsers(final Context context,
      String queryText, boolean inactive) {
      // queryText must be non-null; it is lowercased once and used both for filling and for
      // searching.
      queryText = queryText.toLowerCase();
      // try-with-resources closes the timer even when filling or searching throws.
      try (Resource timer = Stats.searchUsers.getTimer().start()) {
         ArrayList<UserCompletion> matches = new ArrayList<UserCompletion>();
         fillMatches(context, queryText, matches, inactive);
         return search(context, queryText, matches);
      }
   }


   /**
    * When inactive is true, every user is considered; otherwise only active ones. The address-book
    * check is made once, before the loop.
    */
   private static final void fillMatches(final Context context, final String queryText,
      final Collection<UserCompletion> matches, final boolean inactive) {
      boolean canSeeEmailAddresses = context.getSecurityManager().checkAccessAddressBookQ();
      UserSet users = context.getJournal().getUsers(context);
      UserIterator iter = inactive ? users.getAll() : users.getActive();
      while (iter.hasNext()) {
         User user = iter.nextUser();
         final String username = user.getName();
         final String fullname = user.getFullName();
         final String displayName = user.getDisplayName();
         // TODO: Should the preferredEmail be included in searches?
         final String primary = StringUtils.defaultString(user.getPreferredEmail(context));
         // Creating two match objects so that each user appears to have both a username and a name.
         matches.add(new UserCompletion(username, username, fullname, primary, user.getId(), displayName));
         // This second entry differs from the first only in its first argument. For example, user
         // jdoe named Jane Doe, with two addresses and address-book access, yields four entries.
         matches.add(new UserCompletion(fullname, username, fullname, primary, user.getId(), displayName));
         if (canSeeEmailAddresses) {
            for (String email: user.getEmailAddresses(context)) {
               // Email entries carry that address in place of the preferred email.
               matches.add(new UserCompletion(email, username, fullname, email, user.getId(), displayName));
            }
         }
      }}


   @Override
protected final void init(Context context) {
      super.init(context);
   }


   @Override
   protected final Collection<Hit<UserCompletion>> getHits(String queryText, final boolean includeInactive) {
      return findUsers(context, queryText, includeInactive);
   }

}
