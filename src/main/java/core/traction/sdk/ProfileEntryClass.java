package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import tsi.sdk.Context_;

/**
 * An entry class that handles user profiles.
 * 
 * Access control on user profile entries is special case
 * that permits the profile entries for a given user to be
 * read and edited by the user to whom they correspond, and
 * that further permits a privileged operator to create such
 * entries for a new user before that user's profile has been
 * fully provisioned.
 */
public class ProfileEntryClass extends EntryClass {

    /**
     * Construct a new class instance.
     * 
     * @param config    the property configuration for this class definition
     */
    public ProfileEntryClass(Configuration config) {
        super(config);
    }

    /**
     * Returns the target user for the specified profile entry.
     * 
     * @param context   a context
     * @param id        the TractionID of a user profile entry
     * @return          the target user, or {@code null} if not found
     */
    public static final User_ getTargetUserForProfileEntry(Context context, TractionId id) {
        try {
            // The entry is read with a clean journal request from the given context, so it is read
            // with that context's rights.
            return getTargetUserForProfileEntry(context.getJournal().getEntry(id, context.createCleanJournalRequest()));
        } catch (AuthenticationException | JournalException e) {
            // A read failure is logged and gives null, the same result as a missing target user.
            Debug.logWarning(Debug.sdk, e, "The requesting user can't read " + id);
            return null;
        }
    }

    /**
     * Returns the target user for the specified profile entry.
     * 
     * @param profileEntry  a profile entry
     * @return              the target user, or {@code null} if not found
     */
    public static final User_ getTargetUserForProfileEntry(Entry profileEntry) {
        if (profileEntry == null) {
            return null;
        } else {
            return getTargetUserForProfileEntry(profileEntry.getProperties());
        }
    }

    /**
     * Returns the target user for the specified profile entry.
     * 
     * @param entryProperties   the property source for a profile entry
     * @return                  the target user, or {@code null} if not found
     */
    public static final User_ getTargetUserForProfileEntry(GetProperty entryProperties) {
        // A missing "userid" property loads as Integer.MIN_VALUE, an id that is expected to give
        // an invalid user and so a null result.
        User_ user = Engine.atoms.getUser(SimpleProperties.loadInt(entryProperties, "userid", Integer.MIN_VALUE));
        // This assumes getUser never returns null for an unknown id, only an invalid user.
        if (user.isValid()) {
            return user;
        } else {
            return null;
        }
    }

    // --------------------------------------------------------------
    // EntryClass public interface methods
    // --------------------------------------------------------------

    /**
     * Returns {@code true} if, based on the properties of this entry prototype,
     * the current user is permitted to author a user profile entry in the
     * given project.
     * 
     * @param empty     an entry prototype
     * @return          {@code true} if the current user is permitted to author
     *                      an entry, {@code false} otherwise
     */
    @Override
    public boolean canAuthor(NewEntry empty) {
        User_ targetUser = getTargetUserForProfileEntry(empty.getProperties());
        if (targetUser == null) {
            return false;
        } else {
            // The permission check runs on the target user's permissions, bound to the requester's
            // context, for the prototype's project.
            return targetUser.getPermissionsImpl((Context_) empty.getContext()).canCreateProfileEntry(empty.getProject());
        }
    }

    /**
     * Returns {@code true} if, based on the specified project,
     * the current user is permitted to author a profile entry in the
     * given project.
     * 
     * @param c         a context
     * @param project   a project
     * @return          {@code true} if the current user is permitted to author
     *                      a profile entry, {@code false} otherwise
     */
    @Override
    public boolean canAuthor(Context c, Project project) {
        Context_ context = (Context_) c;
        User_ requestingUser = context.user();
        // The first route is a project-level permission for the requesting user.
        if (requestingUser.getPermissionsImpl(context).canCreateProfileEntry(project)) {
            return true;
        } else if (c.getUser().isNamedAccount() && c.getSecurityManager().checkServerAdminQ()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns {@code true} if, based on the specified profile entry,
     * the current user is permitted to edit the given entry.
     * 
     * @param empty     an edit
     * @return          {@code true} if the current user is permitted to edit
     *                      the entry, {@code false} otherwise
     */
    @Override
    public boolean canEdit(NewEdit empty) {
        User_ targetUser = getTargetUserForProfileEntry(empty.getProperties());
        if (targetUser == null) {
            return false;
        } else {
            // Unlike canAuthor, editing checks only the target's eligibility, without a project.
            return targetUser.getPermissionsImpl((Context_) empty.getContext()).isEligibleToCreateOrEditProfileEntry();
        }
    }

    /**
     * Returns {@code true} if, based on the specified profile entry,
     * the current user is permitted to edit specified entry.
     * 
     * @param c         a context
     * @param targetProfileEntryId   the Traction ID of the profile entry to edit,
     *                                  or {@code null} if not editing an existing entry
     * @return          {@code true} if the current user is permitted to edit
     *                      the entry, {@code false} otherwise
     */
    @Override
    public boolean canEdit(Context c, TractionId targetProfileEntryId) {
        // A null id means a new entry, so the check uses the requesting user's own permissions.
        if (targetProfileEntryId == null) {
            // we're being asked whether a new profile entry may be edited
            return c.getUser().getPermissions(c).canCreateOrEditProfile();
        } else {
            // we're being asked whether an existing profile entry with the given ID may be edited
            targetProfileEntryId = targetProfileEntryId.getOriginal();
            User_ targetUser = getTargetUserForProfileEntry(c, targetProfileEntryId);
            if (targetUser == null) {
                return false;
            } else {
                Context_ context = (Context_) c;
                if (targetUser.getPermissionsImpl(context).isEligibleToCreateOrEditProfileEntry()) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

}
