/*
 * Server-side helpers for the invitation RPC: they match client User objects to server accounts
 * and send project invitations. Both public methods resolve each client user through getUser. It
 * tries the id, then the name, then the preferred email address, and the address is tried only
 * with visibility permission. getResolvedUsers reports which users have no account. send splits
 * the users into existing accounts and bare addresses, passes both with the valid target projects
 * to the SDK factory's inviteUsers, and turns the resulting Invitation into an InvitationResponse.
 * A missing or invalid project, or a user with neither an account nor an address, raises
 * IllegalArgumentException.
 */
package com.bralatix.gwt.traction.server;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.rpc.InvitationRequest;
import com.bralatix.gwt.traction.client.rpc.InvitationResponse;
import com.bralatix.gwt.traction.client.rpc.ResolvedUsers;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Invitation;
import com.bralatix.sdk.InvitationNotAllowedException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.util.MailUtil;

import core.traction.sdk.InvitationMessage_;
import core.traction.sdk.util.UserLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class InvitationUtil {

    /**
     * All members are static; the private constructor prevents instances.
     */
    private InvitationUtil() {
    }

    /**
     * Resolve a users list.
     */
    public static final ResolvedUsers getResolvedUsers(Context context, ArrayList<User> users, Project target) throws AuthenticationException {
        // needInvitations is filled in the same pass as users, so it is an ordered subset of it.
        ResolvedUsers resolvedUsers = new ResolvedUsers();
        resolvedUsers.users = new ArrayList<User>(users.size());
        resolvedUsers.needInvitations = new ArrayList<User>();

        /**
         * Check the target
         */
        com.bralatix.sdk.Project sdkTarget = RpcFactory.fromProject(context, target);
        // The target is checked before any user lookup, so an invalid target fails the call
        // without resolving anyone.
        if ((sdkTarget == null) || !sdkTarget.isValid()) {
            throw new IllegalArgumentException(i18n.core("gwtrpc_invitation_resolve_users_error_no_project"));
        }

        /**
         * Find corresponding users
         */
        for(User user : users) {
            com.bralatix.sdk.User sdkUser = getUser(context, user);
            // Found users are replaced by their server form; only users not found need invitations.
            if (sdkUser != null) {
                User resolved = RpcFactory.createUser(sdkUser);
                resolvedUsers.users.add(resolved);
            } else {
                // The client object is kept as it is, so users keeps the input's length and order,
                // and position i still corresponds to the i-th input user.
                resolvedUsers.users.add(user);
                resolvedUsers.needInvitations.add(user);
            }
        }

        return resolvedUsers;
    }

    /**
     * Send out invitations for the specified users to collaborate in the specified projects.
     */
    public static final InvitationResponse send(Context context, InvitationRequest request)
            throws AuthenticationException, MailConfigurationException, MessagingException {
        /**
         * Look up project targets
         */
        Set<com.bralatix.sdk.Project> inviteToProjects = convertAndFilterProjects(context, request.inviteToProjects);

        /**
         * Lookup target users.
         */
        Set<com.bralatix.sdk.User> sdkUsers = new LinkedHashSet<com.bralatix.sdk.User>();
        // Both sets drop duplicates while keeping request order: an account reached through two
        // client users, or an address listed twice, is invited only once.
        Set<String> newUserEmailAddresses = new LinkedHashSet<String>();
        for(User user : request.users) {
            // A "<" marks an address in friendly encoding. The display name and raw address are
            // split apart and written back into the request's own User object before lookup, so
            // the email lookup and the new-address set see only the raw address.
            if (user.preferredEmail != null && user.preferredEmail.indexOf("<") != -1) {
                // handle friendly-encoded addresses in preferredEmail
                user.displayName = MailUtil.getFriendlyNameFromFriendlyEncoding(user.preferredEmail);
                user.preferredEmail = MailUtil.getRawAddressFromFriendlyEncoding(user.preferredEmail);
            }
            com.bralatix.sdk.User sdkUser = getUser(context, user);
            // An existing account takes precedence over the address. A user with neither throws
            // before inviteUsers runs, so one unresolvable user aborts the whole request and
            // nothing is sent.
            if (sdkUser != null) {
                sdkUsers.add(sdkUser);
            } else if (user.preferredEmail != null) {
                newUserEmailAddresses.add(user.preferredEmail);
            } else {
                throw new IllegalArgumentException(i18n.core("gwtrpc_invitation_error_no_corresponding_user",
                        new String[] {user.getName(), String.valueOf(user.getId()), user.getDisplayName()}));
            }
        }

        InvitationResponse response = new InvitationResponse();

        try {
            // One call sends all invitations: existing accounts, new addresses and every valid
            // project go in together, and the message is built from the request.
            Invitation invitation = context.getSdkFactory().inviteUsers(context, sdkUsers, newUserEmailAddresses, inviteToProjects, new InvitationMessage_(request));
            for (com.bralatix.sdk.User invitedUser : invitation.getInvitedUsers()) {
                response.users.add(RpcFactory.createUser(invitedUser));
            }
            for (String emailAddress : invitation.getInvitedEmailAddresses()) {
                // Entries for invited addresses carry only the address and the fixed id -101, with
                // no name or display name.
                User user = new User();
                user.preferredEmail = emailAddress;
                user.id = -101;
                response.users.add(user);
            }
            response.warningMessages.addAll(invitation.getWarningMessages());
        } catch (InvitationNotAllowedException e) {
            response.warningMessages.add(e.getMessage());
        }

        return response;
    }

    /**
     * Convert the list of RPC Projects to an internal list of SDK Projects, filtering out any Projects that
     * fail to map over to corresponding SDK Projects.
     */
    private static final Set<com.bralatix.sdk.Project> convertAndFilterProjects(Context context, Collection<Project> projects) {
        // A null collection and a collection with no valid project both fail with the same
        // message. Invalid entries are dropped silently: for example, a valid A and an invalid B
        // give {A}.
        if (projects == null) {
            throw new IllegalArgumentException(i18n.core("gwtrpc_invitation_error_no_projects"));
        }

        Set<com.bralatix.sdk.Project> ret = new LinkedHashSet<com.bralatix.sdk.Project>();
        for(Project p : projects) {
            com.bralatix.sdk.Project sdkProject = RpcFactory.fromProject(context, p);
            if (sdkProject != null && sdkProject.isValid()) {
                ret.add(sdkProject);
            }
        }

        if(ret.isEmpty()) {
            throw new IllegalArgumentException(i18n.core("gwtrpc_invitation_error_no_projects"));
        }

        return ret;
    }

    /**
     * Look up the corresponding internal User for this RPC User.  This call is based on ID, name, or preferred email.
     */
    private static final com.bralatix.sdk.User getUser(Context context, User user) throws AuthenticationException {
        // The first valid match wins. For example, an id that no longer names a valid account
        // falls through to the name lookup, and then to the address lookup.
        com.bralatix.sdk.User fromId = getUserFromId(context, user);
        if (fromId != null) {
            return fromId;
        } else {
            com.bralatix.sdk.User fromName = getUserFromName(context, user);
            if (fromName != null) {
                return fromName;
            } else {
                com.bralatix.sdk.User fromEmailAddress = getUserFromEmailAddress(context, user);
                if (fromEmailAddress != null) {
                    return fromEmailAddress;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Look up corresponding internal User for this RPC User, based on ID.
     */
    private static final com.bralatix.sdk.User getUserFromId(Context context, User user) {
        int userId = user.getId();
        // Only negative ids are treated as "no id"; 0 and above are looked up.
        if (userId < 0) {
            return null;
        } else {
            com.bralatix.sdk.User sdkUserForId = context.getSdkFactory().createUser(userId);
            if (sdkUserForId != null && sdkUserForId.isValid()) {
                return sdkUserForId;
            } else {
                return null;
            }
        }
    }

    /**
     * Look up corresponding internal User for this RPC User, based on name.
     */
    private static final com.bralatix.sdk.User getUserFromName(Context context, User user) {
        String userName = user.getName();
        if (userName == null) {
            return null;
        } else {
            com.bralatix.sdk.User sdkUserForName = context.getSdkFactory().createUser(userName);
            if (sdkUserForName != null && sdkUserForName.isValid()) {
                return sdkUserForName;
            } else {
                return null;
            }
        }
    }
    /**
     * Look up corresponding internal User for this RPC User, based on email address.
     */
    private static final com.bralatix.sdk.User getUserFromEmailAddress(Context context, User user) throws AuthenticationException {
        // Without this permission, lookup by address always returns null. In send, such a user
        // then goes into the new-address set even when an account already owns that address.
        if (!context.getSecurityManager().checkPermissionQ(Permission.VISIBILITY)) {
            // lookup by address requires the visibility permission
            return null;
        } else {
            String preferredEmail = user.getPreferredEmail();
            if (preferredEmail == null) {
                return null;
            } else {
                com.bralatix.sdk.User sdkUser = UserLookup.getUserAddressOwner(preferredEmail);
                if (sdkUser != null && sdkUser.isValid()) {
                    return sdkUser;
                } else {
                    return null;
                }
            }
        }
    }
}
