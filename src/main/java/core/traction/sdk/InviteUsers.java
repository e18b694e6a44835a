/*
 * Invites a set of existing users and a set of email addresses to one or more projects, then
 * emails each person. invite() runs fixed steps in order: it checks the INVITE permission and the
 * per-project invite permission, resolves each address to an existing account or creates a new
 * one, adds everyone to each project's invited group, subscribes them, and sends the messages.
 * Request holds the cleaned-up input, and Result collects users, recipients and warnings across
 * the steps and builds the returned Invitation. Result is made once in getInstance and never
 * cleared, so each instance is built for a single invite() call.
 */
package core.traction.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.server.SubscribeServiceImpl;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Invitation;
import com.bralatix.sdk.InvitationMessage;
import com.bralatix.sdk.InvitationNotAllowedException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.admin.UserEmailCollisionException;
import com.bralatix.sdk.admin.UserNameCollisionException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.AdminServiceUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.sdk.admin.NewUser_;
import core.traction.sdk.mail.MailMessage;
import core.traction.sdk.util.UserLookup;
import core.traction.util.task.RequestTaskService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.props.GroupsProperty;

public final class InviteUsers
{
    /**
     * Base template spec; the "#html" and "#text" suffixes select the two bodies rendered for each
     * recipient.
     */
    private static final String INVITATION_EMAIL_SDL_TEMPLATE_SPEC = "com.bralatix.sdl.misc.invitation";
    
    /**
     * Snapshot of the caller's input, cleaned up once in the constructor and immutable afterwards.
     */
    private static final class Request
    {

        private final Set<User_> users;

        private final Set<String> emailAddresses;

        private final Set<Project_> projects;

        private final InvitationMessage message;

        /**
         * Guaranteed non-<code>null</code> and no null elements
         */
        private Request(
            Set<User_> users,
            Set<String> emailAddresses,
            Set<Project_> projects,
            InvitationMessage message)
        {

            // Drops nulls and users that fail isValid; ImmutableSet.copyOf keeps first-seen order
            // and removes duplicates by equals.
            this.users =
                ImmutableSet.copyOf(
                    users.stream().filter(Objects::nonNull).filter(User::isValid).iterator());

            this.emailAddresses =
                ImmutableSet.copyOf(
                    emailAddresses.stream()
                        .filter(Objects::nonNull)
                        .map(String::trim)
                        .iterator());

            // ImmutableSet.copyOf throws NullPointerException if the project set holds a null
            // element.
            this.projects = ImmutableSet.copyOf(projects);

            this.message = message;
        }
    }

    /**
     * Outcome collected across invite's steps: allInvited drives group membership and
     * subscription, recipients drives email, and the visible and invisible collections feed the
     * returned Invitation.
     */
    private static final class Result
    {

        private final User_ invitingUser;

        private final List<User_> allCreated = new ArrayList<>();

        private final List<User_> visibleCreated = new ArrayList<>();

        private final List<User_> allInvited = new ArrayList<>();

        private final List<User_> visibleInvited = new ArrayList<>();

        /**
         * Email addresses of users that were invited, but I can't see the user (and therefore
         * anything else about them -- not even their display name)
         */
        private final Set<String> invisibleInvited = new LinkedHashSet<>();

        /**
         * Uniqueness follows InvitationEmailProperties.equals (user plus address, ignoring case),
         * so a user reached twice at the same address gets one email, but a different address
         * yields a second entry.
         */
        private final Set<InvitationEmailProperties> recipients = new LinkedHashSet<>();

        /**
         * Problems that occurred while inviting, reported back with the invitation.
         */
        private final List<String> warningMessages = new ArrayList<>();

        /**
         * The caller's original project set, shared by every recipient entry for use in the
         * template and URL choice.
         */
        private final Set<Project_> projects;

        private Result(User_ invitingUser, Set<Project_> projects)
        {
            this.invitingUser = invitingUser;
            this.projects = projects;
        }

        /**
         * Addresses the email to the user's preferred address; an empty or null address is caught
         * later in sendInvitationMessages.
         */
        private final void add(User_ user)
        {
            allInvited.add(user);
            recipients.add(InvitationEmailProperties.forUser(user, invitingUser, projects));
        }

        /**
         * Records a recipient at the given address and puts the user in allInvited, so the user is
         * added to the invited group and subscribed.
         */
        private final void add(User_ user, String emailAddress)
        {
            allInvited.add(user);
            recipients.add(
                InvitationEmailProperties.forUserAndAddress(
                    user, emailAddress, invitingUser, projects));
        }

        /**
         * An existing user the inviter may see: invited, emailed and reported by user.
         */
        public void addVisibleUser(User_ user)
        {
            add(user);
            visibleInvited.add(user);
        }

        /**
         * An existing user the inviter may not see: mailed at the typed address and reported only
         * by that address, never as a user.
         */
        public void addInvisibleUser(User_ user, String emailAddress)
        {
            add(user, emailAddress);
            invisibleInvited.add(emailAddress);
        }

        /**
         * A newly created account the inviter may see; it appears in both the created and the
         * invited lists.
         */
        public void addNewVisibleUser(User_ user)
        {
            add(user);
            visibleInvited.add(user);
            allCreated.add(user);
            visibleCreated.add(user);
        }

        /**
         * A newly created account the inviter may not see, reported back only by the account's
         * preferred email.
         */
        public void addNewInvisibleUser(User_ user)
        {
            add(user);
            allCreated.add(user);
            invisibleInvited.add(user.getUserDataInterpreter().getPreferredEmail());
        }

        public void addWarning(String message)
        {
            warningMessages.add(message);
        }

        /**
         * Each getter returns a fresh copy, so callers cannot change Result's collections through
         * the Invitation.
         */
        public final Invitation getInvitation()
        {
            return new Invitation()
            {

                @Override
                public final Set<User_> getInvitedUsers()
                {
                    return new LinkedHashSet<>(visibleInvited);
                }

                @Override
                public final Set<String> getInvitedEmailAddresses()
                {
                    return new LinkedHashSet<>(invisibleInvited);
                }

                @Override
                public final List<String> getWarningMessages()
                {
                    return new ArrayList<>(warningMessages);
                }
            };
        }

    }

    /**
     * One email to send: the target user, the destination address, the inviter and the projects.
     * It doubles as the dedup key in Result.recipients.
     */
    private static final class InvitationEmailProperties
    {

        private final User_ user;

        private final String emailAddress;

        private final User_ invitingUser;

        private final Set<Project_> projects;

        public static final InvitationEmailProperties forUser(
            User_ user, User_ invitingUser, Set<Project_> projects)
        {

            return new InvitationEmailProperties(
                user, user.getUserDataInterpreter().getPreferredEmail(), invitingUser, projects);
        }

        public static final InvitationEmailProperties forUserAndAddress(
            User_ user, String emailAddress, User_ invitingUser, Set<Project_> projects)
        {

            return new InvitationEmailProperties(user, emailAddress, invitingUser, projects);
        }

        private InvitationEmailProperties(
            User_ user, String emailAddress, User_ invitingUser, Set<Project_> projects)
        {

            this.user = user;
            // trimToEmpty turns null into "", which sendInvitationMessages treats as having no
            // address. It also keeps equals and hashCode free of null checks.
            this.emailAddress = StringUtils.trimToEmpty(emailAddress);
            this.invitingUser = invitingUser;
            this.projects = projects;
        }

        /**
         * The mail task runs in a separate thread as the recipient user with the read-only form
         * action and the "simple" skin. execute cannot throw checked exceptions, so it stores
         * them; throwSavedException then rethrows whatever was recorded once
         * runInSeparateThreadAsUser returns.
         */
        public final void send(InvitationMessage message)
            throws AuthenticationException,
            MailConfigurationException,
            MessagingException
        {

            ResumeInvitationEmailSending data = new ResumeInvitationEmailSending(this, message);
            RequestTaskService.runInSeparateThreadAsUser(
                data,
                user,
                TractionUrlGenerator.getReadOnlyFormAction(),
                Collections.singletonMap("skin", "simple"));
            data.throwSavedException();
        }

        @Override
        public final String toString()
        {
            StringBuilder ret = new StringBuilder();
            // Produces "name (id) => address" for log messages.
            ret.append(user.getName()).append(" (").append(user.getId()).append(")");
            ret.append(" => ").append(emailAddress);
            return ret.toString();
        }

        @Override
        public final boolean equals(Object other)
        {
            if (other instanceof InvitationEmailProperties otherRecipient)
            {
                if (user.equals(otherRecipient.user))
                {
                    if (emailAddress.equalsIgnoreCase(otherRecipient.emailAddress))
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public final int hashCode()
        {
            // Hashes the lower-cased address, matching equals, which ignores case.
            return Objects.hash(user, emailAddress.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * RequestTask that sends one invitation email. The volatile fields carry a caught exception
     * from the worker thread back to the thread that calls throwSavedException.
     */
    private static final class ResumeInvitationEmailSending implements RequestTask
    {

        private final InvitationEmailProperties recipient;

        private final InvitationMessage message;

        private volatile AuthenticationException ae;

        private volatile MailConfigurationException mce;

        private volatile MessagingException me;

        private ResumeInvitationEmailSending(
            InvitationEmailProperties recipient, InvitationMessage message)
        {

            this.recipient = recipient;
            this.message = message;
        }

        /**
         * Records one of the three checked exceptions; any other exception from send leaves
         * execute uncaught.
         */
        @Override
        public final void execute(Context context)
        {
            try
            {
                send(context);
            }

            catch (AuthenticationException e)
            {
                this.ae = e;
            }
            catch (MailConfigurationException e)
            {
                this.mce = e;
            }
            catch (MessagingException e)
            {
                this.me = e;
            }
        }

        /**
         * Rethrows in fixed precedence: authentication, then mail configuration, then messaging. A
         * single execute sets at most one of them, because send stops at its first exception.
         */
        public final void throwSavedException()
            throws AuthenticationException,
            MailConfigurationException,
            MessagingException
        {

            if (ae != null)
            {
                throw ae;
            }
            if (mce != null)
            {
                throw mce;
            }
            if (me != null)
            {
                throw me;
            }
        }

        @Override
        public final void onError(Exception e)
        {
            // Errors are captured in execute and rethrown by throwSavedException
        }

        @Override
        public final String getId()
        {
            // For example, a recipient named "jdoe" yields the task id "invitationemail-jdoe".
            return "invitationemail-" + recipient.user.getName();
        }

        /**
         * Builds the template variables, renders the HTML and text bodies as the recipient, and
         * sends a single TO message to the stored address.
         */
        private final void send(Context context)
            throws AuthenticationException,
            MailConfigurationException,
            MessagingException
        {

            Message msg =
                ((Context_) context).sdkFactory().createSmtpMessage(MailMessage.Type.INVITATION);

            // The subject comes from the server settings and is used both as the mail subject and
            // as a template variable.
            String subject =
                SimpleProperties.loadString(context.getServer().getSettings(), "invitation_message_subject");

            Map<String, Object> variables = new HashMap<>();

            variables.put("subject", subject);
            variables.put("messageText", message.getMessage());
            variables.put("title", message.getTitle());
            variables.put("invitingUserId", recipient.invitingUser.getId());
            variables.put("inviteToProjects", recipient.projects);

            // The template receives the string "true" for external accounts and "false" otherwise,
            // not a Boolean.
            if (recipient.user.isExternalAccount())
            {
                variables.put("locallyManagedPassword", String.valueOf(true));
            }

            else
            {
                variables.put("locallyManagedPassword", String.valueOf(false));
            }

            // Both renders share one variables map; getInvitationBody puts "url" into it each
            // time, so the second call overwrites it with the same value.
            String htmlBody = getInvitationBodyHtml(context, recipient.user, variables);
            String textBody = getInvitationBodyText(context, recipient.user, variables);
            String toAddress = recipient.emailAddress;

            msg.setSubject(subject);
            msg.setBodyText(textBody);
            msg.setBodyHtml(htmlBody);
            msg.addRecipient(toAddress, Message.SupportedRecipientType.TO);
            msg.send();
        }

        /**
         * Picks the link in order: the message's own URL if not blank, fully qualified; else the
         * project's URL when exactly one project was chosen; else the home page. For example, two
         * projects and a blank message URL give home().
         */
        private final String getUrl(TractionUrlGenerator urlgen)
        {
            String url = message.getUrl();
            if (StringUtils.isNotBlank(url))
            {
                return urlgen.fullyQualify(url);
            }

            if (recipient.projects.size() == 1)
            {
                return recipient.projects.iterator().next().getUrl(urlgen);
            }

            return urlgen.home();
        }

        private final String getInvitationBodyHtml(Context context, User user, Map<String, Object> variables)
        {
            return getInvitationBody(context, user, variables, INVITATION_EMAIL_SDL_TEMPLATE_SPEC + "#html");
        }

        private final String getInvitationBodyText(Context context, User user, Map<String, Object> variables)
        {
            return getInvitationBody(context, user, variables, INVITATION_EMAIL_SDL_TEMPLATE_SPEC + "#text");
        }

        /**
         * Evaluates the template with the recipient as current user. It works on a copy of the
         * current URL so the scope's generator is swapped without touching the original, and the
         * context URL change is limited to the try block through the returned Resource.
         */
        private final String getInvitationBody(Context context, User user, Map<String, Object> variables,
            String sdlTemplateName)
        {

            SdlEvaluator evaluator =
                context.getSdlFactory().createSdlEvaluator(context, sdlTemplateName);

            // Evaluate as the recipient, with generated URLs fully qualified.
            Scope scope = evaluator.getScope();
            scope.setCurrentUser(user);
            TractionUrl url = scope.getCurrentUrlGenerator().getUrl(context).copy();
            url.setFullyQualifyMode(1);
            TractionUrlGenerator urlgen = url.getUrlGenerator();
            scope.setCurrentUrlGenerator(urlgen);

            try (Resource change = context.changeUrlAndFullyQualifiedMode(url))
            {
                // Computed inside the try so the link comes from the fully qualifying generator.
                variables.put("url", getUrl(urlgen));
                evaluator.setVariables(variables);
                return evaluator.eval();
            }
        }
    }

    /**
     * Rejects null arguments. The inviter is the context's user, and Result receives the caller's
     * project set while Request keeps its own immutable copy.
     */
    public static final InviteUsers getInstance(
        Context_ ctx,
        Set<User_> inviteUsers,
        Set<String> newUserEmailAddresses,
        Set<Project_> inviteToProjects,
        InvitationMessage message)
    {

        Objects.requireNonNull(ctx, "Context");
        Objects.requireNonNull(inviteUsers, "invited users");
        Objects.requireNonNull(newUserEmailAddresses, "invited users");
        Objects.requireNonNull(inviteToProjects, "invite to spaces");
        Objects.requireNonNull(message, "message");

        return new InviteUsers(
            ctx,
            new Request(inviteUsers, newUserEmailAddresses, inviteToProjects, message),
            new Result(ctx.user(), inviteToProjects));
    }

    /**
     * Formats "name (id - principal)", or "name (id)" when the account has no principal.
     */
    private static final String getLogString(User_ newlyCreatedUser)
    {
        StringBuilder ret = new StringBuilder();
        ret.append(newlyCreatedUser.getName()).append(" (").append(newlyCreatedUser.getId());
        Principal principal = newlyCreatedUser.getPrincipalImpl();
        if (principal != null)
        {
            ret.append(" - ").append(principal);
        }
        ret.append(")");
        return ret.toString();
    }

    private final Context_ ctx;

    /**
     * if we are allowed to see e-mail addresses associated with found user accounts
     */
    private final boolean emailLookupOkay;

    private final Request request;

    private final Result result;

    private InviteUsers(Context_ ctx, Request request, Result result)
    {

        this.ctx = ctx;

        // Read once at construction; it decides for the whole run whether users found by address
        // are reported as users or only by address.
        this.emailLookupOkay = ctx.getSecurityManager().checkAccessAddressBookQ();

        this.request = request;
        this.result = result;
    }

    /**
     * Order matters. Both permission checks run before any account is created, users must be
     * collected before the group and subscription steps read allInvited, and email goes last.
     * Failures in the last three steps become warnings instead of aborting.
     */
    public final Invitation invite()
        throws InvitationNotAllowedException,
        AuthenticationException,
        MailConfigurationException,
        MessagingException
    {

        ctx.getSecurityManager().checkPermissionX(Permission.INVITE);

        checkInvitationsAllowedX();
        reconcileAndCreateUsers();
        addUsersToInvitedGroups();
        subscribeUsersToSpaces();
        sendInvitationMessages();

        return result.getInvitation();
    }

    private final void checkInvitationsAllowedX() throws InvitationNotAllowedException
    {

        List<Project> disallowedProjects = new ArrayList<>();

        // Checks every project before throwing, so the message names all disallowed projects, not
        // just the first.
        for (Project project : request.projects)
        {
            if (!ctx.getSecurityManager().checkInvitePeopleQ(project))
            {
                disallowedProjects.add(project);
            }
        }

        // Zero disallowed continues; one uses the singular message; two or more join the names
        // into one string.
        int disallowedCount = disallowedProjects.size();

        switch (disallowedCount)
        {
            case 0:
                // invitations allowed
                break;

            case 1:
                throw new InvitationNotAllowedException(
                    i18n.core(
                        "invitation_error_message_invitation_to_project_disallowed",
                        new String[]{disallowedProjects.getFirst().getDisplayName()}),
                    3);

            default:
                StringBuilder displayNames = new StringBuilder();

                // Joins the names with commas and a localized "and" before the last one; for
                // example, A, B, C becomes "A, B and C", and two names become "A and B".
                for (int i = 0; i < disallowedCount; i++)
                {
                    if (i > 0)
                    {
                        if (i == disallowedCount - 1)
                        {
                            displayNames.append(" ").append(i18n.core("and")).append(" ");
                        }
                        else
                        {
                            displayNames.append(", ");
                        }
                    }
                    displayNames.append(disallowedProjects.get(i).getDisplayName());
                }

                throw new InvitationNotAllowedException(
                    i18n.core(
                        "invitation_error_message_invitation_to_projects_disallowed",
                        new String[]{displayNames.toString()}),
                    3);
        }
    }

    /**
     * Selected users are handled first, then typed addresses, so Result's lists keep that order.
     */
    private final void reconcileAndCreateUsers() throws AuthenticationException
    {

        for (User_ user : request.users)
        {
            handleUser(user);
        }

        for (String emailAddress : request.emailAddresses)
        {
            handleEmailAddress(emailAddress);
        }
    }

    private final void handleUser(User_ user) throws AuthenticationException
    {
        result.addVisibleUser(user);
    }

    /**
     * No match creates a new account. A match is treated as a selected user when address-book
     * access is allowed, otherwise as an invisible user mailed at the typed address. Only the
     * first match from the lookup is used.
     */
    private final void handleEmailAddress(String emailAddress) throws AuthenticationException
    {
        Set<User_> users = UserLookup.getUsersFromDirectoryEmailFind(emailAddress);
        if (users.isEmpty())
        {
            handleNewUserEmailAddress(emailAddress);
        }
        else if (emailLookupOkay)
        {
            handleUser(users.iterator().next());
        }
        else
        {
            result.addInvisibleUser(users.iterator().next(), emailAddress);
        }
    }

    /**
     * A failure for one project is logged and turned into a warning naming it; the remaining
     * projects are still processed.
     */
    private final void addUsersToInvitedGroups()
    {
        for (Project_ inviteToProject : request.projects)
        {
            try
            {
                // Uses allInvited, which holds every invited user, including those added with
                // addInvisibleUser.
                GroupsProperty.addToProjectInvitedGroup(inviteToProject, result.allInvited, ctx);
            }
            catch (Exception e)
            {
                Debug.logError(e, "Failed to add users to invited for " + inviteToProject);
                result.addWarning(
                    i18n.core(
                        "invitation_error_message_adding_members_unexpected",
                        new String[]{inviteToProject.getDisplayName()}));
            }
        }
    }

    /**
     * Subscribing to spaces that have been invited to is the default behavior. The
     * "invitations_subscribe" setting of a project allows disabling it.
     */
    private final void subscribeUsersToSpaces()
    {
        // Skips projects whose "invitations_subscribe" setting is false. Users without a default
        // notification profile are skipped without a warning, and a failure for one user records
        // the exception message and moves on.
        for (Project inviteToProject : request.projects)
        {
            if (!SimpleProperties.loadBoolean(
                inviteToProject.getSettings(), "invitations_subscribe", true))
            {
                continue;
            }

            for (User_ user : result.allInvited)
            {
                try
                {
                    String profile = user.getUserDataInterpreter().getDefaultNotificationProfileName();
                    if (profile != null)
                    {
                        // The subscription subject is the project id as a string.
                        String subject = String.valueOf(inviteToProject.getId());
                        Subscription sub =
                            new Subscription(
                                3,
                                null,
                                subject,
                                profile,
                                9,
                                null);
                        SubscribeServiceImpl.setSubscriptionForUser(ctx, user, sub);
                    }
                }
                catch (Exception e)
                {
                    Debug.logError(e, "Failed to subscribe " + user + " to notifications for " + inviteToProject);
                    result.addWarning(e.getMessage());
                }
            }
        }
    }

    private final void handleNewUserEmailAddress(String preferredEmail) throws AuthenticationException
    {
        createNewUser(null, preferredEmail);
    }

    /**
     * The first call passes a null user name. On a name collision it retries with a name that
     * NewUser_ derives from the clashing name and the email. On an email collision it invites the
     * account owning that address, or only warns if there is none. Other creation failures become
     * warnings.
     */
    private final void createNewUser(String tryUserName, String preferredEmail)
        throws AuthenticationException
    {
        try
        {
            createNewUserImpl(tryUserName, preferredEmail);
        }
        catch (UserEmailCollisionException e)
        {
            User_ owningUser = (User_) e.getOwningUser();
            if (owningUser == null)
            {
                result.addWarning(e.getMessage());
            }
            else
            {
                if (emailLookupOkay)
                {
                    result.addVisibleUser(owningUser);
                }
                else
                {
                    result.addInvisibleUser(owningUser, preferredEmail);
                }
            }
        }
        catch (UserNameCollisionException e)
        {
            // Each retry recurses with a new candidate name until creation succeeds or a different
            // exception ends the attempts.
            createNewUser(
                NewUser_.getDifferentUserName(e.getUserName(), preferredEmail), preferredEmail);
        }
        catch (UserCreationException e)
        {
            Debug.logError(e, "Failed to create new user account for inviting " + preferredEmail);
            result.addWarning(e.getMessage());
        }
    }

    private final void sendInvitationMessages()
        throws AuthenticationException,
        MailConfigurationException,
        MessagingException
    {

        // Recipients with an empty address get a warning naming the user instead of an email.
        for (InvitationEmailProperties recipient : result.recipients)
        {
            if (recipient.emailAddress.isEmpty())
            {
                result.addWarning(
                    i18n.core("invitation_warning_message_no_email_address",
                        new String[]{recipient.user.getDisplayName()}));
            }
            else
            {
                sendInvitation(recipient);
            }
        }
    }

    /**
     * Catches every exception so one failed email does not stop the rest. The finally block closes
     * the timing span opened by Stats.sendInvitation.enter even on failure.
     */
    private final void sendInvitation(InvitationEmailProperties recipient)
    {
        long start = Stats.sendInvitation.enter();
        try
        {
            sendInvitationImpl(recipient);
        }
        catch (Exception e)
        {
            Debug.logError(e, "Failed to send invitation message to " + recipient);
            String targetUserStr = recipient.user.getDisplayName();
            // The warning names the user by preferred email when address-book access is allowed,
            // otherwise by display name.
            if (emailLookupOkay)
            {
                targetUserStr = recipient.user.getUserDataInterpreter().getPreferredEmail();
            }
            result.addWarning(
                i18n.core("invitation_error_message_sending_unexpected", new String[]{targetUserStr})
                    + e.getMessage());
        }
        finally
        {
            Stats.sendInvitation.exit(start);
        }
    }

    private final void sendInvitationImpl(InvitationEmailProperties recipient)
        throws AuthenticationException,
        MailConfigurationException,
        MessagingException
    {
        recipient.send(request.message);
    }

    /**
     * Builds a new profile with the server-digest default for new accounts and the invited address
     * under "emails", then creates the account. Creation exceptions propagate to createNewUser,
     * which chooses between retrying and warning.
     */
    private final void createNewUserImpl(String tryUserName, String preferredEmail)
        throws AuthenticationException,
        UserCreationException
    {
        GetPutProperty profile = SimpleProperties.asGetPutProperty(new HashMap<>());
        profile.putBooleanProperty(
            "serverdigestson_initial",
            AdminServiceUtil.NewUserAccountDefaults.createInstance(ctx).enableServerDigestsByDefault());
        profile.putProperty("emails", preferredEmail);
        User_ newlyCreatedUser = NewUser_.createForInvitation(ctx, tryUserName, profile);
        Debug.logInfo("Successfully added new user " + getLogString(newlyCreatedUser) + " via invitation.");
        if (emailLookupOkay)
        {
            result.addNewVisibleUser(newlyCreatedUser);
        }
        else
        {
            result.addNewInvisibleUser(newlyCreatedUser);
        }
    }
}
