/*
 * Base store that buffers edits to one named atom's properties and saves them at most once.
 * Ordinary names go through a GetPutPropertyChangeTracker over the atom's properties, while names
 * a subclass marks as special go to its get and put hooks. Errors from special puts are held back
 * and turn the commit into a failure. commitChanges may run only once; it marks the store
 * committed even if saving throws, and after a successful save it fires subclass events with the
 * admin context.
 */
package tsi.sdk.props;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.props.GetPutPropertyChangeTracker;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.data.NamedAtomData;
import core.traction.journal.record.SettingsChangeRecord;
import core.traction.journal.record.UserField;
import core.traction.sdk.UserContext;

import java.util.Objects;

import tsi.sdk.Context_;

/**
 * Implementation of {@link PropStore} for any kind of {@link NamedAtomData}.
 */
public abstract class NamedAtomPropChanges<I, D extends NamedAtomData<I>, R extends SettingsChangeRecord>
        implements PropStore {

    // If adminUserContext.getContext() returns null, no event listeners are fired after a commit.

    protected final D data;

    protected final UserContext adminUserContext;

    /**
     * Integer.MIN_VALUE means not yet committed; after commitChanges it holds 0, 1 or 2, and any
     * further put or commit throws.
     */
    private volatile int commitCode = Integer.MIN_VALUE;

    protected final GetPutPropertyChangeTracker changes;

    /**
     * First exception from a special put; later ones are attached to it as suppressed, so a single
     * commit reports them all.
     */
    private Exception error;

    protected NamedAtomPropChanges(D data, UserContext adminUserContext) {
        this.data = data;
        this.adminUserContext = adminUserContext;
        // The tracker reads through to the atom's current properties and records puts on top of
        // them.
        this.changes = new GetPutPropertyChangeTracker(data.getProperties());
    }

    @Override
    public String toString() {
        return "PropStore: " + data.getId() + " changes {special: " + specialChangesToString() + "; other: " + changes + "}";
    }

    @Override
    public final String getName() {
        return data.getName();
    }

    @Override
    public final String getProperty(String attName) {
        if (isSpecialPropertyName(attName)) {
            return getSpecialProperty(attName);
        } else {
            return changes.getProperty(attName);
        }
    }

    @Override
    public final String[] getPropertyNames() {
        return changes.getPropertyNames();
    }

    @Override
    public final void putProperty(String attName, String value) {
        checkNotCommitted();
        if (isSpecialPropertyName(attName)) {
            try {
                // False means the subclass did not take the name; it is only logged, not kept as
                // an error, so the commit can still succeed.
                final boolean wasSet = putSpecialProperty(attName, value);
                if (!wasSet) {
                    Debug.logError(new TractionRuntimeException(),
                            getClass()
                                    + " failed to set the special property '"
                                    + attName
                                    + "'.");
                }
            } catch (AuthenticationException | SettingsChangeException | MessageException ex) {
                // Keep the error; it is reported when the changes are committed.
                if (error == null) {
                    error = ex;
                } else {
                    error.addSuppressed(ex);
                }
            }
        } else {
            // valueChanged decides whether a put counts as a change; by default, putting the
            // current value (null over null included) records nothing.
            changes.applyPropertyChange(attName, value, this::valueChanged);
        }
    }

    private final void checkNotCommitted() {
        if (commitCode != Integer.MIN_VALUE) {
            throw new IllegalStateException("These changes have already been committed.");
        }
    }

    @Override
    public final synchronized int commitChanges(AdminRecord rec) {
        checkNotCommitted();
        // If commitChanges_ throws, this stays MIN_VALUE and the finally stores 1, so the store is
        // still committed and a retry throws IllegalStateException.
        int actualCommitCode = Integer.MIN_VALUE;
        try {
            actualCommitCode = commitChanges_(rec);
        } finally {
            if (actualCommitCode == Integer.MIN_VALUE) {
                commitCode = 1;
            } else {
                commitCode = actualCommitCode;
            }
        }
        // 2: the changes were saved
        if (commitCode == 2) {
            // Events fire outside the try and only after a save, never for 0 or 1.
            safeFireEvents();
        }
        return commitCode;
    }

    // Returns 0 when there is nothing to save, 1 on failure and 2 when the changes were saved.
    private final int commitChanges_(AdminRecord rec) {

        // A kept special-put error blocks the whole save, ordinary changes included.
        if (error != null) {
            Debug.logError(error, "Failed to save " + getName() + " properties");
            return 1;
        }

        // E.g. when the only puts repeated existing values, nothing is saved and no events fire.
        if (!hasChanges()) {
            return 0;
        }

        try {
            save(rec);

            return 2;

        } catch (SettingsChangeException ex) {
            Debug.logError(ex, "Unexpected problem saving " + getName() + " properties");
            return 1;
        }
    }

    protected abstract boolean isSpecialPropertyName(String attName);

    protected abstract String getSpecialProperty(String attName);

    protected abstract boolean putSpecialProperty(String attName, String value)
            throws AuthenticationException, SettingsChangeException;

    protected boolean valueChanged(String previousValue, String newValue) {
        return !Objects.equals(previousValue, newValue);
    }

    private final boolean hasChanges() {
        return hasSpecialChanges() || changes.hasChanges();
    }

    protected abstract boolean hasSpecialChanges();

    protected final void applyAdminUser(R rec) {
        // Subclasses call this on the record they save so it names the admin user.
        rec.user = UserField.fromUser(adminUserContext.getUser());
    }

    protected abstract void save(AdminRecord rec) throws SettingsChangeException;

    protected abstract String specialChangesToString();

    private final void safeFireEvents() {
        Context_ ctx = adminUserContext.getContext();
        if (ctx == null) {
            Debug.event.println("Skipping event listeners for " + this);
            return;
        }
        try {
            fireEvents(ctx);
        } catch (final RuntimeException ex) {
            // Listener failures are only logged, so a saved commit still returns 2.
            Debug.logWarning(ex, "Unexpected exception firing event after admin operation");
        }
    }

    protected abstract void fireEvents(Context_ ctx);
}
