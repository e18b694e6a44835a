package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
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
 * Entry class implementing the validation for the user profile Entry
 */
public class ProfileEntryClass extends EntryClass {

    /**
     * Returns the target user for the input {@link Context}
     * and {@link Entry} {@link TractionId}.
     * @param context {@link Context} of the requesting principal
     * @param entryId the profile {@link Entry} id
     * @return the {@link User_} under consideration,
     * or <code>null</code> if the requesting principal
     * can't read the entry or it its not a profile entry
     * @see #getTargetUserForProfileEntry(Entry)
     */
    public static final User_ getTargetUserForProfileEntry(Context context, TractionId entryId) {
        User_ ret = null;

        try {
            // A clean journal request is used so the read is checked against the requesting
            // principal's own rights.
            ret = getTargetUserForProfileEntry(context.getJournal().getEntry(entryId, context.createCleanJournalRequest()));
        } catch(AuthenticationException x) {
            // An unreadable entry yields null, which every caller treats as "no target user" and
            // so as a denial.
            Debug.logWarning(Debug.sdk, x, "The requesting user can't read " + entryId);
            /* Just return null, it's not super critical
             * and it shouldn't lead to exposing information
             */
        } catch (JournalException x) {
            // Any journal failure is folded into the same null result, so a caller cannot tell a
            // missing entry from a forbidden one.
            Debug.logWarning(Debug.sdk, x, "The requesting user can't read " + entryId);
            /* Just return null, it's not super critical
             * and it shouldn't lead to exposing information
             */
        }

        return ret;
    }

    /**
     * Return the user for a profile entry,
     * {@code null} if the input entry is not valid or
     * does not have the target user property.
     * @param profileEntry the profile entry
     * @return the target user
     */
    public static final User_ getTargetUserForProfileEntry(Entry profileEntry) {
        // A null entry gives null rather than throwing, so the Context overload can pass a failed
        // lookup straight through.
        if (profileEntry == null) return null;
        return getTargetUserForProfileEntry(profileEntry.getProperties());
    }

    /**
     * Return the user for a profile entry properties,
     * {@code null} if the property does not exist or
     * does not point to a valid target user
     * @param profileEntryProperties the GetProperty
     * @return the target user
     */
    public static final User_ getTargetUserForProfileEntry(GetProperty profileEntryProperties) {
        // A missing "userid" falls back to Integer.MIN_VALUE; the validity check below is then
        // what turns that into null.
        User_ ret = Engine.atoms.getUser(SimpleProperties.loadInt(profileEntryProperties, "userid", Integer.MIN_VALUE));
        // Only a valid user is returned; an invalid one comes back as null, never as an invalid
        // object.
        if (ret.isValid()) return ret;
        return null;
    }

    /**
     * {@inheritDoc}
     * This implementation checks whether a profile entry for the new entry's
     * target user may be created in the new entry's project.
     * @see #getTargetUserForProfileEntry(GetProperty)
     */
    @Override
    public boolean canAuthor(NewEntry newEntry) {
        // The target user comes from the new entry's own properties, so permission follows whoever
        // the profile is for, not the author.
        User_ forUser = getTargetUserForProfileEntry(newEntry.getProperties());
        if (forUser == null) return false;
        else return forUser.getPermissionsImpl((Context_) newEntry.getContext()).canCreateProfileEntry(newEntry.getProject());
    }

    /**
     * {@inheritDoc}
     * This implementation checks whether the profile class can be authored by the requesting user
     * in the target project: either the requesting user may create profile entries there,
     * or the requesting user is a named account with server admin rights.
     */
    @Override
    public boolean canAuthor(Context context, Project project) {
        // The Context is cast to Context_; any other Context implementation fails here with
        // ClassCastException.
        User_ requestingUser = ((Context_) context).user();
        // Project-level profile permission is tried first; the server admin fallback is reached
        // only when it is denied.
        if (requestingUser.getPermissionsImpl((Context_) context).canCreateProfileEntry(project)) return true;
        else {
            //Allow server admins regardless
            if (context.getUser().isNamedAccount() &&
                    context.getSecurityManager().checkServerAdminQ()) return true;
            else return false;
        }
    }

    /**
     * {@inheritDoc}
     * This implementation checks that the edit has a valid target user
     * whose profile entry the current user is eligible to create or edit.
     * @see #getTargetUserForProfileEntry(GetProperty)
     */
    @Override
    public boolean canEdit(NewEdit newEdit) {
        // An edit without a resolvable "userid" is refused outright.
        User_ targetUser = getTargetUserForProfileEntry(newEdit.getProperties());
        if (targetUser == null) return false;
        return targetUser.getPermissionsImpl((Context_) newEdit.getContext()).isEligibleToCreateOrEditProfileEntry();
    }

    /**
     * {@inheritDoc}
     * This implementation checks whether the current user is eligible to create or edit
     * the profile entry of the target user of the original entry.
     */
    @Override
    public boolean canEdit(Context context, TractionId id) {
        //No entry: check whether creating or editing a profile is allowed
        if (id == null) return context.getUser().getPermissions(context).canCreateOrEditProfile();

        // Permission is judged on the original entry, so every version of a profile resolves to
        // the same target user.
        id = id.getOriginal();
        // A null here covers unreadable, failed and non-profile entries alike, and all of them
        // deny the edit.
        User_ targetUser = getTargetUserForProfileEntry(context, id);
        if (targetUser == null) return false;
        if (targetUser.getPermissionsImpl((Context_) context).isEligibleToCreateOrEditProfileEntry()) return true;
        return false;
    }
}
