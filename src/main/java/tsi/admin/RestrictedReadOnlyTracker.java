package tsi.admin;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.i18n;

import core.traction.Engine;

import java.util.Objects;

/**
 * Keeps track of whether the server is in "restricted read-only mode"
 * (due to the number of active users or projects, or the server
 * license, or an unlicensed feature), and, if so, why.
 *
 */
public final class RestrictedReadOnlyTracker {
    /**
     * Passed to expire; only USER_COUNT and PROJECT_COUNT drop a cached count, and every type
     * drops the cached reason.
     */
    public static enum ExpirationType {
        /** The number of active users may have changed. */
        USER_COUNT,

        /** The number of active projects may have changed. */
        PROJECT_COUNT,

        /** The cached license may have changed. */
        LICENSE,

        /** Some other factor may have caused us to enter, or stop restricted read-only mode. */
        OTHER
    };

    // Cached values.

    private static final Supplier<Integer> ACTIVE_PROJECTS
        = () -> Engine.admin.getProjectManager().getProjectCount().getActive();
    /**
     * Each call returns a fresh memoizing wrapper, so replacing the field is how the cached count
     * is discarded.
     */
    private static final Supplier<Integer> newActiveProjectCountSupplier() {
        return Suppliers.memoize(ACTIVE_PROJECTS);
    }
    /**
     * Volatile so a supplier replaced by expire is seen by threads evaluating REASON.
     */
    private static volatile Supplier<Integer> activeProjects = newActiveProjectCountSupplier();

    private static final Supplier<Integer> ACTIVE_USERS
        = () -> Engine.admin.getUserManager().getUserCount().getActive();
    private static final Supplier<Integer> newActiveUserCountSupplier() {
        return Suppliers.memoize(ACTIVE_USERS);
    }
    private static volatile Supplier<Integer> activeUsers = newActiveUserCountSupplier();

    /**
     * Checks run in a fixed order and the first problem found wins: license validity,
     * redistribution type, project limit, account limit, unlicensed features, then
     * evaluation-journal mismatch. An empty string means no restriction.
     */
    private static final Supplier<String> REASON = () -> {
    	// First check licensing info.
        final CLicenseInfo li = ServerAdmin.getLicenseInfo();
    	if (!li.isOK()) {
            return li.getProblemDescription();
    	}
    	if (li.getLicenseType() == CLicenseInfo.Type.REDISTRIBUTION) {
    		return i18n.core("restricted_readonly_license_message");
    	}
    	if (li.hasProjectLimit()) {
    		// Strictly greater: exactly the licensed number of projects is still allowed.
    		if (activeProjects.get() > li.getNumProjects()) {
                return i18n.core("restricted_reason_too_many_projects_message",
                        String.valueOf(activeProjects.get()),
                        String.valueOf(li.getNumProjects()));
    		}
    	}
    	if (li.hasAccountLimit()) {
    		// Strictly greater: exactly the licensed number of accounts is still allowed.
    		if (activeUsers.get() > li.getNumAccounts()) {
                return i18n.core("restricted_reason_too_many_users_message",
                        String.valueOf(activeUsers.get()),
                        String.valueOf(li.getNumAccounts()));
    		}
    	}

    	final String otherUnlicensedMessage = Engine.journal.getUnlicensedFeatureMessage(li);
        if (otherUnlicensedMessage != null) {
            return otherUnlicensedMessage;
        }

        // The journal check needs a current journal, since it reads that journal's creation
        // details.
        if (ServerAdmin.hasCurrentJournal()) {
            if (evalLicenseWithOtherJournal(li)) {
                return i18n.core(
                    "restricted_reason_evaluation_license_only_read_self_created_journals_message",
                    li.getLicenseID(), Engine.journal.getCreationDetails().getLicenseId());
            }
        }
        return "";
    };
    private static final Supplier<String> newReasonSupplier() {
        return Suppliers.memoize(REASON);
    }
    /**
     * True only for evaluation licenses; a missing license id counts as a mismatch, and a journal
     * whose license id is "TSI Sample Journal" is always accepted.
     */
    private static final boolean evalLicenseWithOtherJournal(final CLicenseInfo li) {
        if (li.getLicenseType() != CLicenseInfo.Type.EVALUATION) {
            return false;
        }
        final String licenseId = li.getLicenseID();
        if (licenseId == null) {
            return true;
        }
        final String journalLicenseId = Engine.journal.getCreationDetails().getLicenseId();
        return !Objects.equals(licenseId, journalLicenseId) && !Objects.equals("TSI Sample Journal", journalLicenseId);
    }


    private static final RestrictedReadOnlyTracker instance = new RestrictedReadOnlyTracker();

    public static final RestrictedReadOnlyTracker getInstance() { return instance; }

    private RestrictedReadOnlyTracker() {
        // Registration makes handleCachedLicenseExpirationEvent receive events; the instance is
        // built once during class initialization.
        Engine.events.register(this);
    }

    /**
     * Memoized, so REASON runs at most once until the next expire replaces this supplier.
     */
    private volatile Supplier<String> reason = newReasonSupplier();


    /** Computes the current reason and returns true if it is non-empty.
     */
    public final boolean isReadOnly() { return getReason() != null; }
    /** Returns the reason for restricted read-only mode (relating to licensing,
     * user count, project count), or null if there is none. */
    public final String getReason() {
        final String text = reason.get();
        // Maps the empty-string "no restriction" result to null, which isReadOnly tests for.
        return text.isEmpty() ? null : text;
    }


    /** Informs us that the circumstances related to the specified type of event have changed.  */
    public final void expire(final ExpirationType expirationType) {
        // LICENSE and OTHER fall to default: no count is dropped, but the reason below is still
        // recomputed.
        switch (expirationType) {
        case USER_COUNT:
            activeUsers = newActiveUserCountSupplier();
            break;
        case PROJECT_COUNT:
            activeProjects = newActiveProjectCountSupplier();
            break;
        case OTHER:
        default:
            break;
        }
        // Always replaced, so the next getReason re-evaluates REASON against any counts refreshed
        // above.
        reason = newReasonSupplier();
    }


    @Subscribe
    public final void handleCachedLicenseExpirationEvent(@SuppressWarnings("unused") final CachedLicenseExpirationEvent event) {
        // Only the reason is recomputed; cached user and project counts are kept.
        expire(ExpirationType.LICENSE);
    }

}
