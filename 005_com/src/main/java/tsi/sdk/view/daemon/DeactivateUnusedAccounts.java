package tsi.sdk.view.daemon;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import tsi.admin.AccountActivityTracker;
import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

public final class DeactivateUnusedAccounts extends TractionView {

   /**
    * Get the date of the last account activity that will be considered before
    * the account is 'stale' and/or disabled. This is configurable through the
    * 'deactivate_unused_accounts_threshold_days' server setting (default 60).
    *
    * @param now
    * @return the threshold date
    */
   public static final Date getLastActiveThresholdDate(Date now) {
      // A zero or negative value puts the threshold at or after now.
      int days = SimpleProperties.loadInt(ServerAdmin.getServerSettings(),
            "deactivate_unused_accounts_threshold_days", 60);

      // The long factor makes the product long, so large day counts do not overflow int; 60 days
      // is 5184000000 ms.
      long daysInMs = days * (1000L * 60 * 60 * 24);
      return new Date(now.getTime() - daysInMs);
   }

   @Override
   public final void generate() throws IOException {
      // Runs only when the server setting enables it, and the caller must pass the server admin
      // check.
      if( !shouldRun()) {
         return;
      }

      try {
         context.getSecurityManager().checkServerAdminX();
      } catch( AuthenticationException e1 ) {
         // Without admin rights the whole run stops before any account is touched.
         bail(e1);
         return;
      }

      Context_ ctx = (Context_) context;

      AccountActivityTracker tracker = ServerAdmin.getJournalInfo().accountActivityTracker();

      Date thresholdDate = getLastActiveThresholdDate(context.getTodaysDate());

      // loop over every user we need to possibly deactivate and do so
      Iterator<? extends User_> users = tracker.getUsersNotActiveSince(thresholdDate);
      // Users come from the tracker as inactive since the threshold; already inactive and exempt
      // users are skipped.
      while( users.hasNext() ) {
         User_ user = users.next();

         // if the account is already deactivated, don't do anything
         if( !user.isActive() ) {
            continue;
         }

         // Some users may need to be exempt from the deactivation policy, so
         // before deactivating this account, we need to check if this user
         // should be ignoring the deactivation policy.

         UserDataInterpreter userData = user.getUserDataInterpreter();
         if( userData.ignoreUnusedAccountDeactivationPolicy() ) {
            Debug.daemon.println("The user account ", user, " would be deactivated due to inactivity, but has been configured to ignore that policy.");
            continue;
         }

         // create a settings change object and deactivate
         UserSettingsChange change = userData.getUserSettingChanges(ctx);
         try {
            change.setActive(false);
         } catch( AuthenticationException e ) {
            // Stops the run outright; accounts already deactivated in this pass stay deactivated.
            bail(e);
            return;
         }

         // try to flush and deactivate
         try {
            change.submit();
            Debug.logInfo("The user account " + user + " has been deactivated (unused since at least " + thresholdDate + ").");
         } catch( Exception e ) {
            Debug.logError(e, "There was an unexpected error automatically deactivating the user account " + user);
         }
      }
   }

   @Override
   public final int getVolumeIndex() {
      return 0;
   }

   /**
    * We should run this view only when the server is configured to deactivate
    * unused accounts. Otherwise, abort.
    *
    * @return whether unused accounts should be deactivated
    */
   private final boolean shouldRun() {
      if( ServerAdmin.getServerDataInterpreter().shouldDeactivateUnusedAccounts() ) {
         return true;
      }
      return false;
   }
}
