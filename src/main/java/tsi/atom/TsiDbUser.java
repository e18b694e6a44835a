package tsi.atom;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.MessageException;

import core.traction.journal.admin.EntityProfilePictureManager;
import core.traction.journal.atom.SimpleStaticUniqueUserIdentifier;
import core.traction.journal.atom.UniqueUserIdentifier;
import core.traction.journal.atom.User_;
import core.traction.journal.record.PasswordField;

import java.util.UUID;

import tsi.TsiDbUserInfo;
import tsi.admin.TsiDbAdminFactory;
import tsi.tsiDb;

/**
 * Concrete implementation of {@link User} for tsiDb.
 *
 * @see User
 */
public class TsiDbUser extends User_ {
    /**
     * The built-in 'Visitor' user instance.
     */
    private static final TsiDbUser VISITOR = new TsiDbUser(SimpleStaticUniqueUserIdentifier.forVisitor(null));

    /**
     * The built-in 'Owner' user instance.
     */
    private static final TsiDbUser OWNER = new TsiDbUser(SimpleStaticUniqueUserIdentifier.forOwner(null));

    /**
     * The built-in '(super)' user instance.
     */
    private static final TsiDbUser SUPER = new TsiDbUser(SimpleStaticUniqueUserIdentifier.forSuper(null));

    /**
     * An invalid user, which represents either an error or an uninit instance.
     */
    private static final TsiDbUser INVALID = new TsiDbUser(SimpleStaticUniqueUserIdentifier.forInvalid());

    /**
     * Get the visitor instance.
     *
     * @return The instance
     */
    public static final TsiDbUser visitor() {
        return VISITOR;
    }

    /**
     * Get the owner instance.
     *
     * @return The instance
     */
    public static final TsiDbUser owner() {
        return OWNER;
    }

    /**
     * Get the superuser instance.
     *
     * @return The instance
     */
    public static final TsiDbUser superuser() {
        return SUPER;
    }

    /**
     * Get the invalid instance.
     *
     * @return The instance
     */
    public static final TsiDbUser invalid() {
        return INVALID;
    }

    /**
     * Get the user for the passed ID. This will lookup the user from {@link
     * tsiDb#Passwd}.
     *
     * @param id The user ID
     * @return The instance or {@link #invalid()}
     * @throws IllegalStateException If tsiDb is not ready
     */
    public static final TsiDbUser forUserId(final int id) throws IllegalStateException {
        // The built-in accounts are matched by fixed IDs before Passwd is consulted, so they
        // resolve even if Passwd is not set.
        return switch (id) {
            case -69 -> owner();
            case -1 -> visitor();
            case -126 -> superuser();
            case -102 -> invalid();
            default -> {
                // Any other negative ID is invalid and never reaches Passwd.
                if (id < 0) {
                    yield invalid();
                }

                // Only non-negative IDs require Passwd and throw IllegalStateException if it is
                // missing.
                TsiDbAtomUtil.checkTsiDbPasswdInitializedX();

                final var ui = tsiDb.Passwd.getUser(id);

                if (ui == null) {
                    yield invalid();
                } else {
                    // Each successful lookup creates a new instance.
                    yield forUserInfo(ui);
                }
            }
        };
    }

    /**
     * Get the user for the passed name. This will lookup the user from {@link
     * tsiDb#Passwd}.
     *
     * @param name The user name
     * @return The instance or {@link #invalid()}
     */
    public static final TsiDbUser forUserName(final String name) throws IllegalStateException {
        if (name == null) {
            return invalid();
        }

        // Built-in names match case-insensitively, so "OWNER" and "owner" both give owner().
        if ("Visitor".equalsIgnoreCase(name)) {
            return visitor();
        } else if ("Owner".equalsIgnoreCase(name)) {
            return owner();
        } else if ("(super)".equalsIgnoreCase(name)) {
            return superuser();
        } else {
            // The invalid user's own name maps back to invalid() and is not looked up in Passwd.
            if ("(<INVALID>)".equalsIgnoreCase(name)) {
                return invalid();
            }

            TsiDbAtomUtil.checkTsiDbPasswdInitializedX();

            final var ui = tsiDb.Passwd.getUser(name);

            if (ui == null) {
                return invalid();
            } else {
                return forUserInfo(ui);
            }
        }
    }

    /**
     * Get the user for the passed UUID. Not supported; always returns
     * {@link #invalid()}.
     *
     * @param uuid The UUID
     * @return {@link #invalid()}
     */
    public static final TsiDbUser forUserUuid(final UUID uuid) {
        return invalid();
    }

    /**
     * Get the tsiDb user instance for the passed info without needing to check.
     *
     * @param ui The user info
     * @return The instance
     */
    public static final TsiDbUser forUserInfo(final TsiDbUserInfo ui) {
        // The info must be non-null. Its ID and name are copied into a new identifier without
        // checking Passwd.
        return new TsiDbUser(new SimpleStaticUniqueUserIdentifier(ui.getUserId(), ui.getUsername(), null));
    }

    /**
     * Initialize with the ID.
     *
     * @param id The ID
     */
    protected TsiDbUser(final UniqueUserIdentifier id) {
        super(id);
    }

    /**
     * Get the user info converted by the ID.
     *
     * @return The info or null if missing
     */
    private final TsiDbUserInfo getUserinfo() {
        // This returns null when Passwd has no user for this ID.
        return tsiDb.Passwd.getUser(id.getId());
    }

    @Override
    public IdCollectionSet getIdCollections(final Context context) {
        // Only named accounts have ID collections. Built-in and invalid users throw a
        // MessageException with a message that fits their case.
        if (isNamedAccount()) {
            return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().admin().getIdCollectionManager().getIdCollections(this);
        }

        if (!isValid()) {
            throw new MessageException("No ID collections available for an invalid user.");
        } else {
            throw new MessageException("No ID collections available for the built-in " + getName() + " account.");
        }
    }

    @Override
    public EntityProfilePictureManager<? extends TsiDbUser> getProfilePictureManager() {
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().admin().getProfilePictureManager().getManagerForUser(this);
    }

    @Override
    public final PasswordField getPasswordField() {
        // This throws when Passwd has no entry for this user's ID.
        final var ui = getUserinfo();

        if (ui == null) {
            throw new UnsupportedOperationException("No password available for " + id.toString());
        } else {
            return ui.getPassword();
        }
    }
}
