/*
 * Daemon view that deactivates accounts with no recorded activity since a cut-off date. generate
 * first requires the server setting for unused-account deactivation and the server-admin
 * permission. It then computes one threshold date as today minus
 * deactivate_unused_accounts_threshold_days and walks the tracker's users who have not been active
 * since then. Accounts that are already inactive or marked to ignore the policy are skipped; the
 * rest are set inactive and submitted one at a time.
 */
package tsi.sdk.view.daemon;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import tsi.admin.AccountActivityTracker;
import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

/**
 * Iterate over users that the account activity tracker reports as not active since the threshold date,
 * and deactivate the ones that are still active accounts.
 */
public final class DeactivateUnusedAccounts extends TractionView {

    /**
     * @return a date at and before which users are to be deemed 'inactive'
     */
    public static final Date getLastActiveThresholdDate(Date now) {
        // Defaults to 60 days, i.e. 60 × 86400000 = 5,184,000,000 ms before now.
        int days = SimpleProperties.loadInt(ServerAdmin.getServerSettings(),
                                        "deactivate_unused_accounts_threshold_days",
                                        60);
        // The L suffix makes the multiplication long, so large day counts do not wrap at int
        // range.
        long daysInMs = days * 86400000L;
        return new Date(now.getTime() - daysInMs);
    }      
    
    public DeactivateUnusedAccounts(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    public final void generate() throws IOException {
        if (!shouldRun()) {
            return;
        }
        try {
            // Without server-admin rights the view bails with the exception and deactivates
            // nobody.
            context.getSecurityManager().checkServerAdminX();
        } catch (AuthenticationException e) {
            bail(e);
            return;
        }


        Context_ ctx = (Context_)context;
        AccountActivityTracker tracker = ServerAdmin.getJournalInfo().accountActivityTracker();
        // Use this date for all the consideration
        Date thresholdDate = getLastActiveThresholdDate(context.getTodaysDate());
        // Iterate over ALL users that have had no activity since thresholdDate
        Iterator<? extends User_> users = tracker.getUsersNotActiveSince(thresholdDate);
        while (users.hasNext()) {
            User_ user = users.next();
            // Inactive users are skipped, so a rerun does not resubmit accounts that are already
            // turned off.
            if (!user.isActive()) {
                // Already deactivated...moving on
                continue;
            }
            UserDataInterpreter userData = user.getUserDataInterpreter();
            if (userData.ignoreUnusedAccountDeactivationPolicy()) {
                Debug.daemon.println("The user account ", user, " would be deactivated due to inactivity, but has been configured to ignore that policy.");
                continue;
            }
            UserSettingsChange change = userData.getUserSettingChanges(ctx);
            try {
                change.setActive(false);
            } catch (AuthenticationException e) {
                // A failure to mark one user inactive ends the whole run, leaving later users
                // untouched.
                bail(e);
                return;
            }
            // Submit errors are only logged, so one failing account does not stop the loop.
            try {
                change.submit();
                Debug.logInfo("The user account " + user + " has been deactivated (unused since at least " + thresholdDate + ").");
            } catch (Exception e) {
                Debug.logError(e, "There was an unexpected error automatically deactivating the user account " + user);
            }
        }
    }

    @Override
    public final int getVolumeIndex() {
        return 0;
    }

    /**
     * Reads the server-wide switch on every run, so changing the setting takes effect on the next
     * invocation.
     */
    private final boolean shouldRun() {
        if (ServerAdmin.getServerDataInterpreter().shouldDeactivateUnusedAccounts()) {
            return true;
        }
        return false;
    }
}
