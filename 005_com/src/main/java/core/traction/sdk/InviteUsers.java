package core.traction.sdk;

import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.server.SubscribeServiceImpl;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Invitation;
import com.bralatix.sdk.InvitationMessage;
import com.bralatix.sdk.InvitationNotAllowedException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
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
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PropStore2;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.sdk.admin.NewUser_;
import core.traction.sdk.util.UserLookup;
import core.traction.util.task.RequestTaskService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.auth.AuthProvider;
import tsi.sdk.Context_;
import tsi.sdk.props.GroupsProperty;
import tsi.sdk.props.MasterPropStore;

/**
 * Orchestrates one invitation run: every invitee, existing or newly created, lands in a result
 * bucket, and each distinct user/address pair is emailed once. Each instance serves one call to
 * invite(); its buckets are never cleared.
 */
public final class InviteUsers {
  /** Yup, a hardcoded path to a resource. Yuck! */
  private static final String INVITATION_EMAIL_SDL_TEMPLATE_SPEC = "com.bralatix.sdl.misc.invitation";

  // B U C K E T E D R E Q U E S T
  //
  private static final class Request {
    private final Set<User> users;
    private final Set<String> emailAddresses;
    private final Set<Project> projects;
    private final InvitationMessage message;

    private Request(Set<User> users, Set<String> emailAddresses, Set<Project> projects, InvitationMessage message) {
      // Null sets become empty ones, and the copies are insertion-ordered and read-only, so later
      // loops visit invitees and projects in the order given and see no change from the caller.
      this.users = Collections.unmodifiableSet(new LinkedHashSet<User>(CollectionsUtil.emptyInsteadOfNull(users)));
      this.emailAddresses = Collections.unmodifiableSet(new LinkedHashSet<String>(CollectionsUtil.emptyInsteadOfNull(emailAddresses)));
      this.projects = Collections.unmodifiableSet(new LinkedHashSet<Project>(CollectionsUtil.emptyInsteadOfNull(projects)));
      this.message = message;
    }
  }

  // B U C K E T E D R E S U L T
  //
  private static final class Result {
    /** Inviting user instance */
    private final User invitingUser;

    /** All user buckets */
    private final List<User> allCreated = new ArrayList<User>();
    /**
     * A user created via invitation goes into allCreated, and also into visibleCreated when the
     * inviter may see email addresses; these two buckets do not feed into getInvitation().
     */
    private final List<User> visibleCreated = new ArrayList<User>();
    /**
     * allInvited holds every invitee, whether visible or not, and drives group membership and
     * subscriptions.
     */
    private final List<User> allInvited = new ArrayList<User>();
    private final List<User> visibleInvited = new ArrayList<User>();

    /** Email address buckets */
    private final Set<String> invisibleInvited = new LinkedHashSet<String>();

    /** Email property buckets */
    private final Set<InvitationEmailProperties> recipients = new LinkedHashSet<InvitationEmailProperties>();

    /** Warning message bucket */
    private final List<String> warningMessages = new ArrayList<String>();

    /** Project bucket */
    private final Set<Project> projects;

    /**
     * The project set is shared with each recipient built here, so every email lists the same
     * projects.
     */
    private Result(User invitingUser, Set<Project> projects) {
      this.invitingUser = invitingUser;
      this.projects = projects;
    }

    private final void add(User user) {
      this.allInvited.add(user);
      // Recipients form a set keyed on user plus case-insensitive address, so the same user asked
      // for twice, by user and by email, is mailed once.
      this.recipients.add(InvitationEmailProperties.forUser(user, invitingUser, projects));
    }

    private final void add(User user, String emailAddress) {
      this.allInvited.add(user);
      this.recipients.add(InvitationEmailProperties.forUserAndAddress(user, emailAddress, invitingUser, projects));
    }

    /**
     * Add a user to the visible buckets.
     */
    public void addVisibleUser(User user) {
      add(user);
      this.visibleInvited.add(user);
    }

    /**
     * Add a user/email address to the invisible buckets.
     */
    public void addInvisibleUser(User user, String emailAddress) {
      add(user, emailAddress);
      this.invisibleInvited.add(emailAddress);
    }

    /**
     * Add a newly created user that is cleared to
     * be shown to the visible buckets.
     */
    public void addNewVisibleUser(User user) {
      add(user);
      this.visibleInvited.add(user);

      this.allCreated.add(user);
      this.visibleCreated.add(user);
    }

    /**
     * Add a newly created user that is not cleared to
     * be shown to the invisible buckets.
     */
    public void addNewInvisibleUser(User user) {
      // The new user is still invited and emailed; only its email address is reported, so the
      // inviter never learns the user name behind it.
      add(user);

      this.allCreated.add(user);
      this.invisibleInvited.add(user.getPreferredEmail());
    }

    /**
     * Add a warning message.
     */
    public void addWarning(String message) {
      this.warningMessages.add(message);
    }

    /**
     * Turn this into an invitation result set.
     */
    public final Invitation getInvitation() {
      // Each getter returns a fresh copy, so callers may change what they get without touching the
      // buckets.
      return new Invitation() {
        public final Set<User> getInvitedUsers() {
          return new LinkedHashSet<User>(visibleInvited);
        }

        public final Set<String> getInvitedEmailAddresses() {
          return new LinkedHashSet<String>(invisibleInvited);
        }

        public final List<String> getWarningMessages() {
          return new ArrayList<String>(warningMessages);
        }
      };
    }
  }

  // I N V I T A T I O N E M A I L P R O P E R T I E S
  //
  private static final class InvitationEmailProperties {
    private final User user;
    private final String emailAddress;
    private final User invitingUser;
    private final Set<Project> projects;

    public static final InvitationEmailProperties forUser(User user, User invitingUser, Set<Project> projects) {
      return new InvitationEmailProperties(user, user.getPreferredEmail(), invitingUser, projects);
    }

    public static final InvitationEmailProperties forUserAndAddress(User user, String emailAddress, User invitingUser, Set<Project> projects) {
      return new InvitationEmailProperties(user, emailAddress, invitingUser, projects);
    }

    private InvitationEmailProperties(User user, String emailAddress, User invitingUser, Set<Project> projects) {
      this.user = user;
      // A null address becomes "" so equals and hashCode never see null; sendInvitationMessages
      // turns an empty address into a warning instead of sending.
      this.emailAddress = (emailAddress == null ? "" : emailAddress).trim();
      this.invitingUser = invitingUser;
      this.projects = projects;
    }

    public final void send(InvitationMessage message) throws AuthenticationException, MailConfigurationException, MessagingException {
      ResumeInvitationEmailSending data = new ResumeInvitationEmailSending(this, message);
      // The task runs in the invited user's context, so templates render from that user's view.
      // Exceptions it catches are stashed and rethrown on the calling thread just below.
      RequestTaskService.requestAsUser(data, (User_) user, FormUtil.getReadOnlyFormAction(), Collections.singletonMap("skin", "simple"));
      data.throwSavedException();
    }

    /** {@inheritDoc} */
    public final String toString() {
      StringBuilder ret = new StringBuilder();
      ret.append(user.getName());
      ret.append(" (");
      ret.append(user.getId());
      ret.append(") => ");
      ret.append(emailAddress);
      return ret.toString();
    }

    /** {@inheritDoc} */
    public final boolean equals(Object other) {
      if (!(other instanceof InvitationEmailProperties)) {
        return false;
      } else {
        InvitationEmailProperties otherRecipient = (InvitationEmailProperties) other;
        // The address is compared ignoring case to match hashCode, which lower-cases it; the two
        // must change together.
        if (this.user.equals(otherRecipient.user) && this.emailAddress.equalsIgnoreCase(otherRecipient.emailAddress)) {
          return true;
        }
      }

      return false;
    }

    /** {@inheritDoc} */
    public final int hashCode() {
      int hash = 1;
      hash = hash * 7 + this.user.hashCode();
      hash = hash * 7 + this.emailAddress.toLowerCase().hashCode();
      return hash;
    }
  }

  // R E S U M E I N V I T A T I O N E M A I L S E N D I N G
  //
  /**
   * Sends an invitation email as a request task run in the context of the
   * invited user; exceptions are saved and rethrown afterwards.
   */
  private static final class ResumeInvitationEmailSending implements RequestTask {
    /** Recipient/params holder */
    private final InvitationEmailProperties recipient;
    private final InvitationMessage message;

    /** Exception catchers */
    private volatile AuthenticationException ae;
    private volatile MailConfigurationException mce;
    private volatile MessagingException me;

    /** Ye olde constructor */
    private ResumeInvitationEmailSending(InvitationEmailProperties recipient, InvitationMessage message) {
      this.recipient = recipient;
      this.message = message;
    }

    /**  {@inheritDoc} */
    public final void execute(Context context) {
      try {
        send(context);
      } catch (AuthenticationException e) {
        ae = e;
      } catch (MailConfigurationException e) {
        mce = e;
      } catch (MessagingException e) {
        me = e;
      }
    }

    /** Rethrow any exception that might have fallen out of the sending process. */
    public final void throwSavedException() throws AuthenticationException, MailConfigurationException, MessagingException {
      // Only one is thrown, in a fixed order: authentication first, then mail configuration, then
      // messaging.
      if (ae != null) {
        throw ae;
      } else if (mce != null) {
        throw mce;
      } else if (me != null) {
        throw me;
      }
    }

    /**  {@inheritDoc} */
    public final void onError(Exception e) {
    }

    /**  {@inheritDoc} */
    public final void onSuccessfulCompletion() {
    }

    /**  {@inheritDoc} */
    public final String getId() {
      return "invitationemail-" + recipient.user.getName();
    }

    private final void send(Context context) throws AuthenticationException, MailConfigurationException, MessagingException {
      // create the new mail
      Message msg = context.getSdkFactory().createSmtpMessage(context);

      // set all the metadata; subject for the email and the body
      // message itself are passed to the template as variables
      String subject = SimpleProperties.loadString(context.getServer().getSettings(), "invitation_message_subject");
      Map<String, Object> variables = new HashMap<String, Object>();
      variables.put("subject", subject);
      variables.put("messageText", this.message.getMessage());
      variables.put("url", this.message.getUrl());
      variables.put("title", this.message.getTitle());
      variables.put("invitingUserId", this.recipient.invitingUser.getId());
      variables.put("inviteToProjects", this.recipient.projects);

      // The variable is "true" when the password is managed externally, despite what its name
      // suggests; templates rely on that string value.
      if (((User_) this.recipient.user).getUserDataInterpreter().isPasswordManagedExternally()) {
        variables.put("locallyManagedPassword", String.valueOf(true));
      } else {
        variables.put("locallyManagedPassword", String.valueOf(false));
      }

      // render the HTML and text bodies
      final String htmlBody = getInvitationBodyHtml(context, this.recipient.user, variables);
      final String textBody = getInvitationBodyText(context, this.recipient.user, variables);

      // get the destination address
      String toAddress = this.recipient.emailAddress;

      msg.setSubject(subject);
      msg.setBodyText(textBody);
      msg.setBodyHtml(htmlBody);
      msg.addFrom(context.getServer().getSettings().getDefaultEmailFrom());
      // The address comes from the recipient, which may differ from the user's preferred one when
      // the inviter may not see email addresses.
      msg.addRecipient(toAddress, 1);
      msg.send();
    }

    private final String getInvitationBodyHtml(Context context, User user, Map<String, Object> variables) {
      return getInvitationBody(context, user, variables, INVITATION_EMAIL_SDL_TEMPLATE_SPEC + "#html");
    }

    private final String getInvitationBodyText(Context context, User user, Map<String, Object> variables) {
      return getInvitationBody(context, user, variables, INVITATION_EMAIL_SDL_TEMPLATE_SPEC + "#text");
    }

    private final String getInvitationBody(Context context, User user, Map<String, Object> variables, String sdlTemplateName) {
      SdlEvaluator evaluator = context.getSdlFactory().createSdlEvaluator(context, sdlTemplateName);
      evaluator.getScope().setCurrentUser(user);
      evaluator.setVariables(variables);

      return evaluator.eval();
    }
  }

  // I N V I T E U S E R S  H A N D L E R
  //
  /** Context, shortcuts, objects created */
  private final Context_ ctx;
  private final boolean emailLookupOkay;
  private final Request request;
  private final Result result;

  /**
   * Ye olde "create an instance one of some kind of another"
   */
  public static final InviteUsers getInstance(Context_ ctx, Set<User> inviteUsers, Set<String> newUserEmailAddresses, Set<Project> inviteToProjects, InvitationMessage message) {
    // The inviting user is the context user, fixed when the instance is built.
    return new InviteUsers(ctx, new Request(inviteUsers, newUserEmailAddresses, inviteToProjects, message), new Result(ctx.getUser(), inviteToProjects));
  }

  /** Ye olde constructor */
  private InviteUsers(Context_ ctx, Request request, Result result) {
    this.ctx = ctx;
    // Read once up front and then used to decide whether invitees and new users are reported by
    // user or by address only.
    this.emailLookupOkay = ctx.getSecurityManager().checkPermissionQ(Permission.VISIBILITY);
    this.request = request;
    this.result = result;
  }

  /**
   * Run the invitations, it's do or do not, there is no try.
   */
  public final Invitation invite() throws InvitationNotAllowedException, AuthenticationException, MailConfigurationException, MessagingException {
    // check to make sure we can invite people
    this.ctx.getSecurityManager().checkPermissionX(Permission.INVITE);

    // if the user is trying to add autoadd-invited members to 1
    // of more spaces, make sure that isn't prohibited
    checkInvitationsAllowedX();

    // handle any new-user creations
    reconcileAndCreateUsers();

    // add any auto-invited groups members to the spaces
    addUsersToInvitedGroups();

    // subscribe invited users to new spaces
    subscribeUsersToSpaces();

    // send out the invitation emails
    sendInvitationMessages();

    // return a summary of the invitation
    return this.result.getInvitation();
  }

  // C H E C K I N V I T A T I O N S A L L O W E D
  //
  private final void checkInvitationsAllowedX() throws InvitationNotAllowedException {
    List<Project> disallowedProjects = new ArrayList<Project>();
    for (Project project : this.request.projects) {
      if (!this.ctx.getSecurityManager().checkInvitePeopleQ(project)) {
        disallowedProjects.add(project);
      }
    }

    int disallowedCount = disallowedProjects.size();
    // Any disallowed project stops the whole run before any user is created. With three disallowed
    // projects the message names them as "A, B and C".
    switch (disallowedCount) {
      case 0:
        break;
      case 1:
        throw new InvitationNotAllowedException(i18n.core("invitation_error_message_invitation_to_project_disallowed", new String[] { disallowedProjects.get(0).getDisplayName() }), 3);
      default:
        StringBuilder displayNames = new StringBuilder();
        for (int i = 0; i < disallowedCount; i++) {
          if (i > 0) {
            if (i == (disallowedCount - 1)) {
              displayNames.append(" ");
              displayNames.append(i18n.core("and"));
              displayNames.append(" ");
            } else {
              displayNames.append(", ");
            }
          }
          displayNames.append(disallowedProjects.get(i).getDisplayName());
        }
        throw new InvitationNotAllowedException(i18n.core("invitation_error_message_invitation_to_projects_disallowed", new String[] {displayNames.toString()}), 3);
    }
  }

  // R E C O N C I L E A N D C R E A T E U S E R S
  //
  private final void reconcileAndCreateUsers() throws AuthenticationException {
    // handle users directly
    for (User user : this.request.users) {
      handleUser(user);
    }

    // turn email addresses into invited existing users or create
    // new users for unknown addresses
    for (String emailAddress : this.request.emailAddresses) {
      // An address owned by an existing user invites that user rather than creating a new one.
      User user = UserLookup.getUserAddressOwner(emailAddress);
      if (user == null) {
        handleNewUserEmailAddress(emailAddress);
      } else if (this.emailLookupOkay) {
        handleUser(user);
      } else {
        this.result.addInvisibleUser(user, emailAddress);
      }
    }
  }

  // H A N D L E U S E R
  //
  /**
   * Handle an existing user invitation.
   */
  private final void handleUser(User user) {
    this.result.addVisibleUser(user);
  }

  // A D D U S E R S T O I N V I T E D G R O U P S
  //
  private final void addUsersToInvitedGroups() {
    for (Project inviteToProject : this.request.projects) {
      try {
        Project_ p = (Project_) inviteToProject;
        // A failure for one project becomes a warning and the other projects are still handled.
        GroupsProperty.addToProjectInvitedGroup(p, this.result.allInvited, this.ctx);
      } catch (Exception e) {
        e.printStackTrace(Debug.log);
        this.result.addWarning(i18n.core("invitation_error_message_adding_members_unexpected", new String[] { inviteToProject.getDisplayName() }));
      }
    }
  }

  // S U B S C R I B E U S E R S T O S P A C E S
  //
  private final void subscribeUsersToSpaces() {
    for (Project inviteToProject : this.request.projects) {
      // should we subscribe them?
      ProjectSettings settings = inviteToProject.getSettings(this.ctx);
      // Subscription defaults to on when the project setting is absent. Users with no default
      // notifier profile are skipped silently.
      if (SimpleProperties.loadBoolean(settings, "invitations_subscribe", true)) {
        String subject = String.valueOf(inviteToProject.getId());
        for (User user : this.result.allInvited) {
          try {
            // get the default notifier profile
            PropStore2 store = ((User_) user).getUserDataInterpreter().getPropertiesWithDefaults();
            String profile = SimpleProperties.loadString(store, "notifier_default_profile", null);
            if (profile != null) {
              // subscribe the user
              Subscription sub = new Subscription(3, null, subject, profile, 9, null);
              SubscribeServiceImpl.setSubscriptionForUser(this.ctx, user, sub);
            }
          } catch (Exception e) {
            e.printStackTrace(Debug.log);
            this.result.addWarning(e.getMessage());
          }
        }
      }
    }
  }

  // H A N D L E N E W U S E R E M A I L A D D R E S S
  //
  /**
   * Create a new user for an email address that no existing user owns,
   * using a user name derived from the address.
   */
  private final void handleNewUserEmailAddress(String preferredEmail) throws AuthenticationException {
    createNewUser(getUserNameFromEmailAddress(preferredEmail), preferredEmail);
  }

  // C R E A T E N E W U S E R
  //
  private final void createNewUser(String userName, String preferredEmail) throws AuthenticationException {
    try {
      createNewUser_(userName, preferredEmail);
    } catch (UserEmailCollisionException e) {
      // email address is already taken, get the owner of that address
      // and just add this user instead
      User existing = UserLookup.getUserAddressOwner(preferredEmail);
      // The user who collided is shown by name only when the inviter may look up emails; otherwise
      // only the typed address is recorded.
      if (this.emailLookupOkay) {
        this.result.addVisibleUser(existing);
      } else {
        this.result.addInvisibleUser(existing, preferredEmail);
      }
    } catch (UserNameCollisionException e) {
      // ask for a reasonable new user name
      createNewUser(getDifferentUserName(userName, preferredEmail), preferredEmail);
    } catch (UserCreationException e) {
      // something else blew up
      e.printStackTrace(Debug.log);
      this.result.addWarning(e.getMessage());
    } catch (AuthenticationException e) {
      // re-throw
      throw e;
    }
  }

  // S E N D I N V I T A T I O N M E S S A G E S
  //
  private final void sendInvitationMessages() throws AuthenticationException, MailConfigurationException, MessagingException {
    for (InvitationEmailProperties recipient : this.result.recipients) {
      if (recipient.emailAddress.length() == 0) {
        this.result.addWarning(i18n.core("invitation_warning_message_no_email_address", new String[] { recipient.user.getDisplayName() }));
      } else {
        sendInvitation(recipient);
      }
    }
  }

  // S E N D I N V I T A T I O N
  //
  /**
   * Send an invitation to an individual user.
   */
  private final void sendInvitation(InvitationEmailProperties recipient) {
    final long start = Stats.sendInvitation.enter();
    try {
      sendInvitation_(recipient);
    } catch (Exception e) {
      e.printStackTrace(Debug.log);
      String targetUserStr = recipient.user.getDisplayName();
      // The warning shows the email address only to users with VISIBILITY permission; otherwise it
      // shows the display name.
      if (this.ctx.getSecurityManager().checkPermissionQ(Permission.VISIBILITY)) {
        targetUserStr = recipient.user.getPreferredEmail();
      }
      // The exception text is appended straight after the localized message, with no separator.
      this.result.addWarning(i18n.core("invitation_error_message_sending_unexpected", new String[] { targetUserStr }) + e.getMessage());
    } finally {
      Stats.sendInvitation.exit(start);
    }
  }

  // S E N D I N V I T A T I O N _
  //
  private final void sendInvitation_(InvitationEmailProperties recipient) throws AuthenticationException, MailConfigurationException, MessagingException {
    recipient.send(this.request.message);
  }

  // C R E A T E N E W U S E R _
  //
  /**
   * Actually create the new user and insert it into the system.
   */
  private final void createNewUser_(String userName, String preferredEmail) throws AuthenticationException, UserCreationException {
    // We need to generate a new user profile for the user we
    // are about to create. For the moment, this contains the
    // absolute minimum for basic functionality.
    final GetProperty userDefaults = MasterPropStore.getUserDefaultsReadOnly();

    final Map<String, String> profileMap = new HashMap<String, String>();
    final MapPropertyStore profile = new MapPropertyStore("New User Profile for " + userName, profileMap);

    // add the preferred email address and the initial digest setting
    profileMap.put("emails", preferredEmail);
    // Only the server-wide default for the initial digest flag is copied into the new profile;
    // everything else comes from defaults when they are read.
    profileMap.put("serverdigestson_initial", String.valueOf(SimpleProperties.loadBoolean(userDefaults, "serverdigestson_initial", false)));
    Debug.useradmin.println("New user profile for ", userName, ": ", profile);

    // look up the matching principal
    final Principal principal = getPrincipalForPreferredEmail(preferredEmail);

    // create the user via the invitation path
    final User newlyCreatedUser = NewUser_.createForInvitation(this.ctx, userName, principal, profile);
    Debug.log.println("Successfully added new user " + newlyCreatedUser.getName() + " (" + newlyCreatedUser.getId() + ") via invitation.");

    // add a record of this user to the create bucket, regardless
    // of whether it is to be mentioned in the invitation warning
    // message
    if (this.emailLookupOkay) {
      this.result.addNewVisibleUser(newlyCreatedUser);
    } else {
      this.result.addNewInvisibleUser(newlyCreatedUser);
    }
  }

  // G E T U S E R N A M E F R O M E M A I L A D D R E S S
  //
  /**
   * Get a default user name from an email address
   */
  private final String getUserNameFromEmailAddress(String emailAddress) {
    // try to get everything before the "@" sign
    final int atIndex = emailAddress.indexOf("@");
    if (atIndex >= 0 && emailAddress.length() > (atIndex + 1)) {
      // split before the @ sign
      return emailAddress.substring(0, atIndex);
    } else {
      // just used the entire thing the user entered
      return emailAddress;
    }
  }

  // G E T D I F F E R E N T U S E R N A M E
  //
  /**
   * Get a different user name for a second attempt when the initial is already taken.
   */
  private final String getDifferentUserName(String alreadyTriedUserName, String preferredEmail) {
    return alreadyTriedUserName + "-2";
  }

  private final Principal getPrincipalForPreferredEmail(String preferredEmail) {
    return AuthProvider.getUserDirectory().findPrincipalByEmailAddress(preferredEmail);
  }
}
