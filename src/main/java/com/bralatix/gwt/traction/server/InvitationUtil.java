/*
 * Turns client-side user lists into platform users for invitations. getResolvedUsers maps each
 * user to an existing account or an invite placeholder without sending anything. send resolves
 * users the same way, rejects unusable entries, and invites existing users and unknown addresses
 * to the valid target projects in one call. It then converts the outcome back into client users
 * and warnings. Both methods look users up by id first, then by name, then by each address in the
 * preferred email field.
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
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Invitation;
import com.bralatix.sdk.InvitationNotAllowedException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.InvitationMessage_;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class InvitationUtil
{
   private InvitationUtil()
   {
      // Utility class
   }

   /**
    * Creates a ResolvedUsers object which matches each given user to an existing User or an invitation placeholder.
    *
    * @param context the local context
    * @param users   a list of Users
    * @param target  the project to which the users would be added
    */
   public static final ResolvedUsers getResolvedUsers( Context context,
                                                       ArrayList<User> users,
                                                       Project target )
   {
      // The target must convert to a valid project, or the call fails before any user is looked
      // up.
      final com.bralatix.sdk.Project sdkTarget = RpcFactory.fromProject(context, target);
      if (HasBasicProperties.isInvalidOrNull(sdkTarget))
      {
         throw new IllegalArgumentException(i18n.core("gwtrpc_invitation_resolve_users_error_no_project"));
      }

      final ResolvedUsers resolved = new ResolvedUsers();

      resolved.users = new ArrayList<>();
      resolved.needInvitations = new ArrayList<>();

      // Output order follows input order, and one input may yield several entries: a
      // preferredEmail holding two addresses adds two users.
      for (User user : users)
      {
         com.bralatix.sdk.User resoloved = getUserFromIdOrName(context, user);
         if (resoloved != null)
         {
            final User resolvedUser = RpcFactory.createUser(context, resoloved);
            resolved.users.add(resolvedUser);
         }
         else
         {
            if (StringUtils.isNotBlank(user.preferredEmail))
            {
               for (EmailAddress address : MailUtil.getEmailAddresses(user.preferredEmail))
               {
                  // Ignore blanks
                  if (address.getAddress().isEmpty()) continue;

                  // An address that matches a unique existing account adds that account; otherwise
                  // a placeholder built from the address is added to users.
                  resoloved = SdkServiceUtil.findUniqueUserByEmailAddress(context, address.getAddress());

                  User newUser;
                  if (resoloved == null)
                  {
                     newUser = User.createForInvite(address.getAddress());
                     // needInvitations receives the original input user, not the placeholder, once
                     // for each unmatched address.
                     resolved.needInvitations.add(user);
                  }
                  else
                  {
                     newUser = RpcFactory.createUser(context, resoloved);
                  }
                  resolved.users.add(newUser);
               }
            }
            else
            {
               // With no id, name or email to go on, the input user is passed through unchanged
               // and flagged for invitation.
               resolved.users.add(user);
               resolved.needInvitations.add(user);
            }
         }
      }

      return resolved;
   }

   public static final InvitationResponse send(
      Context context,
      InvitationRequest request
   ) throws AuthenticationException,
            MailConfigurationException,
            MessagingException
   {
      // Projects are checked first, so a request with no valid project fails before any user
      // lookup.
      final Set<com.bralatix.sdk.Project> inviteToProjects = convertAndFilterProjects(context, request.inviteToProjects);

      // Linked sets drop duplicates while keeping request order, for example one account reached
      // both by id and by address.
      final Set<com.bralatix.sdk.User> sdkUsers = new LinkedHashSet<>();
      final Set<String> newUserEmailAddresses = new LinkedHashSet<>();
      for (final User user : request.users)
      {
         final com.bralatix.sdk.User sdkUser = getUserFromIdOrName(context, user);
         if (sdkUser != null)
         {
            sdkUsers.add(sdkUser);
         }
         else if (StringUtils.isNotBlank(user.preferredEmail))
         {
            for (EmailAddress address : MailUtil.getEmailAddresses(user.preferredEmail))
            {
               // Unlike getResolvedUsers, an empty parsed address here rejects the whole request.
               if (address.getAddress().isEmpty())
                  throw new IllegalArgumentException("Display name without an email address '" + user.preferredEmail + "'.");

               com.bralatix.sdk.User invited = SdkServiceUtil.findUniqueUserByEmailAddress(context, address.getAddress());
               if (invited == null)
               {
                  newUserEmailAddresses.add(address.getAddress());
               }
               else
               {
                  sdkUsers.add(invited);
               }
            }
         }
         else
         {
            // A user with no account and no email aborts the request; the message carries the
            // name, id and display name.
            throw new IllegalArgumentException(i18n.core("gwtrpc_invitation_error_no_corresponding_user", new String[] { user.getName(), String.valueOf(user.getId()), user.getDisplayName() }));
         }
      }

      final InvitationResponse response = new InvitationResponse();
      try
      {
         // One call invites existing accounts and raw addresses together to all the projects, with
         // a message built from the request.
         final Invitation invitation = context.getSdkFactory()
            .inviteUsers(
               sdkUsers,
               newUserEmailAddresses,
               inviteToProjects,
               new InvitationMessage_(request)
            );
         for (com.bralatix.sdk.User invitedUser : invitation.getInvitedUsers())
         {
            response.users.add(RpcFactory.createUser(context, invitedUser));
         }
         // Each address invited without an account comes back as a client user carrying only the
         // address and a fixed negative id.
         for (String emailAddress : invitation.getInvitedEmailAddresses())
         {
            final User user = new User();
            user.preferredEmail = emailAddress;
            user.id = -101;
            response.users.add(user);
         }
         response.warningMessages.addAll(invitation.getWarningMessages());
      }
      catch (InvitationNotAllowedException ex)
      {
         // A refused invitation is not an error to the caller: its message becomes a warning, and
         // the response carries no users.
         response.warningMessages.add(ex.getMessage());
      }
      return response;
   }

   private static final Set<com.bralatix.sdk.Project> convertAndFilterProjects(
      Context context,
      Collection<Project> projects
   )
   {
      // Null or empty input fails with the same message as input whose converted projects are all
      // invalid.
      if (CollectionsUtil.isNullOrEmpty(projects))
      {
         throw new IllegalArgumentException(i18n.core("gwtrpc_invitation_error_no_projects"));
      }
      final Set<com.bralatix.sdk.Project> ret = new LinkedHashSet<>();
      projects.stream()
        .map(RpcFactory.gwtProject2sdkProject(context))
        .filter(com.bralatix.sdk.Project::isValid)
        .forEach(ret::add);
      if (ret.isEmpty())
      {
         throw new IllegalArgumentException(i18n.core("gwtrpc_invitation_error_no_projects"));
      }
      return ret;
   }

   /**
    * Tries the id first and falls back to the name; null means neither gave a valid user.
    */
   private static final com.bralatix.sdk.User getUserFromIdOrName(Context context, User user)
   {
      com.bralatix.sdk.User targetUser;

      targetUser = getUserFromId(context, user);
      if (targetUser != null)
      {
         return targetUser;
      }

      targetUser = getUserFromName(context, user);
      if (targetUser != null)
      {
         return targetUser;
      }

      return null;
   }

   private static final com.bralatix.sdk.User getUserFromId(Context context, User user)
   {
      // invalidToNull maps an invalid user object to null, so an unknown id reads as no match and
      // lets the name lookup run.
      final com.bralatix.sdk.User ret = context.getSdkFactory().createUser(user.getId());
      return HasBasicProperties.invalidToNull(ret);
   }

   private static final com.bralatix.sdk.User getUserFromName(Context context, User user)
   {
      final com.bralatix.sdk.User ret = context.getSdkFactory().createUser(user.getName());
      return HasBasicProperties.invalidToNull(ret);
   }
}
