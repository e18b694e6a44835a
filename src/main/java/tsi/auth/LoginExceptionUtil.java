/*
 * Builds LoginException instances that report why a login or an action was refused. Each factory
 * picks a SecurityViolationType and asks it for its message, sometimes filling in the name of the
 * user, project or entry involved, then wraps that message with the caller's Login. The private
 * getArgs overloads turn projects, users and entry ids into the String arrays those messages take.
 * Nothing is thrown here; callers get the exception back and throw it themselves. One method
 * converts a UserDirectoryException back into a LoginException, and the last one returns a
 * MessageException instead.
 */
package tsi.auth;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.util.List;

/**
 * Declared final with a private constructor, so it serves only as a holder of static factories.
 */
public final class LoginExceptionUtil {
	/**
	 * Wraps the user's display name as the single message argument; user must be non-null, since
	 * getDisplayName is called on it directly.
	 */
	private static final String [] getArgs(User user) {
		return new String[] { user.getDisplayName() };
	}
	/**
	 * Used by the single-project factories; the project's display name, not any id, goes into the
	 * message.
	 */
	private static final String [] getArgs(Project proj) {
		return new String[] { proj.getDisplayName() };
	}
	/**
	 * Two-element array in parameter order: callers pass the target project first and the
	 * destination or moderation project second, and the message receives them in that order.
	 */
	private static final String [] getArgs(Project proj1, Project proj2) {
		return new String[]{proj1.getDisplayName(), proj2.getDisplayName()};
	}
	/**
	 * Uses the id's name, not a display name, as the one message argument; id must be non-null.
	 */
	private static final String [] getArgs(TractionId id) {
		return new String[]{ id.getName() };
	}
	private LoginExceptionUtil () { /* static methods only */ };
	
	/**
	 * Unwraps a LoginException carried as the cause and returns that same instance, so its
	 * original login and message survive; any other cause yields a new LoginException built from
	 * the directory exception's login and original message.
	 */
	public static final LoginException translateFromUserDirectoryException(UserDirectoryException e) {
		// getCause may return null; instanceof is then false and the else branch builds a fresh
		// exception.
		final Throwable t = e.getCause();
		if (t instanceof LoginException) {
			return (LoginException)t;
		} else return new LoginException(e.getLogin(), e.getOriginalMessage());
	}
	
	/**
	 * Convenience form with no login; it delegates with null, so the resulting exception carries
	 * no Login.
	 */
	public static final LoginException welcomeException() { return welcomeException(null); }
	public static final LoginException welcomeException(Login<?> login) {return new LoginException(login, SecurityViolationType.Welcome.getMessage()); }
	/**
	 * Like the other login-only factories, this calls no method on login and only hands it to the
	 * constructor alongside the violation message.
	 */
	public static final LoginException badCredentialsException(Login<?> login) {return new LoginException(login, SecurityViolationType.BadCredentials.getMessage()); }
	public static final LoginException accessDeniedException(Login<?> login) { return new LoginException(login, SecurityViolationType.AccessDenied.getMessage()); }
	public static final LoginException operationNotPermittedException(Login<?> login) { return new LoginException(login, SecurityViolationType.OperationNotPermitted.getMessage()); }
	/**
	 * The message argument is the user's name from User_.getName(), not the display name that
	 * getArgs(User) would supply; user must be non-null.
	 */
	public static final LoginException inactiveUserException(Login<?> login, User_ user) { return new LoginException(login, SecurityViolationType.InactiveAccount.getMessage(new String[] { user.getName() }));	}
	/**
	 * Same argument rule as inactiveUserException: the user's name fills the message.
	 */
	public static final LoginException authenticationDisabledException(Login<?> login, User_ user) { return new LoginException(login, SecurityViolationType.AuthenticationDisabled.getMessage(new String[] { user.getName() })); }
	public static final LoginException ambiguousEmailException(Login<?> login, List<? extends User_> matches, AuthProvider ap) {
		// Logs the login and every matching user joined by commas, so the candidates appear only
		// in the warning log; the returned message names the login alone, via login.toString(), so
		// login must be non-null here.
		Debug.logWarning("ambiguousEmailException: "+login+" -> "+StringUtil.join(matches, ", ")+" ambiguous");
		return new LoginException(login, SecurityViolationType.AmbiguousEmailAddress.getMessage(new String[] { login.toString() }));
	}
	public static final LoginException ambiguousPrincipalException(Login<?> login) { return new LoginException(login, SecurityViolationType.AmbiguousPrincipal.getMessage()); }
	public static final LoginException logoutCompletedException(final Login<?> login) { return new LoginException(login, SecurityViolationType.LogoutCompleted.getMessage()); }
	public static final LoginException badOwnerPasswordException(Login<?> login) { return new LoginException(login, SecurityViolationType.BadOwnerPassword.getMessage()); }
	/**
	 * Takes no login and passes null, so the exception carries no Login; the next factory does the
	 * same.
	 */
	public static final LoginException noAuthorizationHeaderException() { return new LoginException(null, SecurityViolationType.AuthorizationHeaderMissing.getMessage()); }
	public static final LoginException badRealmsAuthorizationHeaderTokenTypeException() { return new LoginException(null, SecurityViolationType.AuthorizationHeaderRequiresBasic.getMessage()); }
	public static final LoginException noAccessPermissionsInActiveProjectsException(Login<?> login) { return new LoginException(login, SecurityViolationType.NoAccessPermissionsInActiveProjects.getMessage()); }
	public static final LoginException projectAccessDeniedException(Login<?> login) { return new LoginException(login, SecurityViolationType.ProjectAccessDenied.getMessage()); }
	/**
	 * Builds its argument inline from id.getName(), the same value getArgs(TractionId) would give.
	 */
	public static final LoginException entryAccessDeniedException(Login<?> login, TractionId id) { return new LoginException(login, SecurityViolationType.EntryAccessDenied.getMessage(new String[] { id.getName() })); }
	public static final LoginException entryHistoryAccessDeniedException(Login<?> login, TractionId id) { return new LoginException(login, SecurityViolationType.EntryHistoryAccessDenied.getMessage(new String[] { id.getName() })); }
	public static final LoginException newEntryNotPermittedException(Login<?> login) { return new LoginException(login, SecurityViolationType.NewEntryNotPermitted.getMessage()); }
	/**
	 * The project's display name fills the message; the project-less newEntryNotPermittedException
	 * uses a different violation type with no argument.
	 */
	public static final LoginException newEntryNotPermittedInProjectException(Login<?> login, Project project) { 
			return new LoginException(login, SecurityViolationType.NewEntryNotPermittedInProject.getMessage(getArgs(project)));
	}
	public static final LoginException editNotPermittedException(Login<?> login) { return new LoginException(login, SecurityViolationType.EditNotPermitted.getMessage()); }
	public static final LoginException editNotPermittedInProjectException(Login<?> login, Project target) { return new LoginException(login, SecurityViolationType.EditNotPermittedInProject.getMessage(getArgs(target))); }
	public static final LoginException editEntryNotPermittedException(Login<?> login, TractionId target) { 
			return new LoginException(login, SecurityViolationType.EditEntryNotPermitted.getMessage(getArgs(target)));
	}
	/**
	 * The locked-entry and other-author variants carry the entry name the same way; only the
	 * violation type differs.
	 */
	public static final LoginException editLockedEntryNotPermittedException(Login<?> login, TractionId target) {
		return new LoginException(login, SecurityViolationType.EditLockedEntryNotPermitted.getMessage(getArgs(target)));
	}
	public static final LoginException editOtherAuthorEntryNotPermittedException(Login<?> login, TractionId target) {
		return new LoginException(login, SecurityViolationType.EditOtherAuthorEntryNotPermitted.getMessage(getArgs(target)));
	}
	public static final LoginException commentNotPermittedException(Login<?> login) { return new LoginException(login, SecurityViolationType.CommentNotPermitted.getMessage()); }
	public static final LoginException commentNotPermittedCommentTargetProjectAccessDeniedException(Login<?> login) { 
		return new LoginException(login, SecurityViolationType.CommentNotPermittedCommentTargetProjectAccessDenied.getMessage());
	}
	public static final LoginException commentNotPermittedCommentDestinationProjectAccessDeniedException(Login<?> login) {
		return new LoginException(login, SecurityViolationType.CommentNotPermittedCommentDestinationProjectAccessDenied.getMessage());
	}
	/**
	 * The argument order is targetProj then destination, matching getArgs(Project, Project).
	 */
	public static final LoginException commentNotPermittedInDestinationProjectException(Login<?> login, Project targetProj, Project destination) {
		return new LoginException(login, SecurityViolationType.CommentNotPermittedInDestinationProject.getMessage(getArgs(targetProj, destination) ));
	}
	/**
	 * The argument order is targetProj then moderationProj.
	 */
	public static final LoginException commentNotPermittedInRequiredModerationProjectException(Login<?> login, Project targetProj, Project moderationProj) {
		return new LoginException(login, SecurityViolationType.CommentNotPermittedInRequiredModerationProject.getMessage(getArgs(targetProj, moderationProj)));
	}
	/**
	 * Single-project variant: only the self-moderation project's display name is passed.
	 */
	public final static LoginException commentNotPermittedInRequiredSelfModerationProjectException(final Login<?> login, final Project targetSelfModerationProj) {
		return new LoginException(login, SecurityViolationType.CommentNotPermittedInRequiredSelfModerationProject.getMessage(getArgs(targetSelfModerationProj)));
	}
	public final static LoginException commentNotPermittedRequiredModerationProjectAccessDeniedException(final Login<?> login, final Project targetProj) {
		return new LoginException(login, SecurityViolationType.CommentNotPermittedRequiredModerationProjectAccessDenied.getMessage(getArgs(targetProj)));
	}
	public static final LoginException reclassifyNotPermittedException(Login<?> login) { return new LoginException(login, SecurityViolationType.ReclassifyNotPermitted.getMessage()); }
	public static final LoginException reclassifyNotPermittedInProjectException(Login<?> login, Project target) {
		return new LoginException(login, SecurityViolationType.ReclassifyNotPermittedInProject.getMessage(getArgs(target)));
	}
	public static final LoginException createNewLabelNameNotPermittedException(Login<?> login) { return new LoginException(login, SecurityViolationType.CreateLabelNameNotPermitted.getMessage()); }
	public static final LoginException createLabelNameNotPermittedInProjectException(Login<?> login, Project project) {
		return new LoginException(login, SecurityViolationType.CreateLabelNameNotPermittedInProject.getMessage(getArgs(project)));
	}
	public static final LoginException moderateOwnNotPermittedInProjectException(Login<?> login, Project target) {
		return new LoginException(login, SecurityViolationType.ModerateOwnNotPermittedInProject.getMessage(getArgs(target)));
	}
	public static final LoginException moderateOtherNotPermittedInProjectException(Login<?> login, Project target) {
		return new LoginException(login, SecurityViolationType.ModerateOtherNotPermittedInProject.getMessage(getArgs(target)));
	}
	public static final LoginException emailOutNotPermittedException(Login<?> login) { return new LoginException(login, SecurityViolationType.EmailOutNotPermitted.getMessage()); }
	public static final LoginException visitorEmailOutNotPermittedException(Login<?> login) { return new LoginException(login, SecurityViolationType.VisitorEmailOutNotPermitted.getMessage()); }
	public static final LoginException invitationNotPermittedException(Login<?> login) { return new LoginException(login, SecurityViolationType.InvitationNotPermitted.getMessage()); }
	/**
	 * Shares SecurityViolationType.InvitationNotPermitted with invitationNotPermittedException
	 * above, but supplies the project's display name as a message argument.
	 */
	public static final LoginException invitationNotPermittedProjectException(Login<?> login, Project project) { 
		return new LoginException(login, SecurityViolationType.InvitationNotPermitted.getMessage(getArgs(project))); 
	}
	public static final LoginException eraseNotPermittedException(Login<?> login) { return new LoginException(login, SecurityViolationType.EraseNotPermitted.getMessage()); }
	public static final LoginException eraseNotPermittedInProjectException(Login<?> login, Project target) {
		return new LoginException(login, SecurityViolationType.EraseNotPermittedInProject.getMessage(getArgs(target)));
	}
	/**
	 * Entry-level erase factories take a TractionId and report its name; the project-level one
	 * above reports the project's display name.
	 */
	public static final LoginException eraseEntryNotPermittedException(Login<?> login, TractionId target) {
		return new LoginException(login, SecurityViolationType.EraseEntryNotPermitted.getMessage(getArgs(target)));
	}
	public static final LoginException eraseOtherAuthorEntryNotPermittedException(Login<?> login, TractionId target) {
		return new LoginException(login, SecurityViolationType.EraseOtherAuthorEntryNotPermitted.getMessage(getArgs(target)));
	}
	public static final LoginException eraseSystemEntryNotPermittedException(final Login<?> login, final TractionId target) {
		return new LoginException(login, SecurityViolationType.EraseSystemEntryNotPermitted.getMessage(getArgs(target)));
	}
	public static final LoginException userAdminOwnNotPermittedException(Login<?> login) { return new LoginException(login, SecurityViolationType.UserAdminOwnNotPermitted.getMessage()); }
	/**
	 * The target user's display name, through getArgs(User), fills the message; the own-account
	 * variant above takes no argument.
	 */
	public static final LoginException userAdminOtherNotPermittedException(Login<?> login, User target) {
		return new LoginException(login, SecurityViolationType.UserAdminOtherNotPermitted.getMessage(getArgs(target)));
	}
	/**
	 * Takes no target; compare userAdminOtherNotPermittedException, which names the user.
	 */
	public static final LoginException userAdminAnyNotPermittedException(Login<?> login) { return new LoginException(login, SecurityViolationType.UserAdminAnyNotPermitted.getMessage()); }
	public static final LoginException addressBookAccessNotPermittedException(Login<?> login) { return new LoginException(login, SecurityViolationType.AccessAddressBookNotPermitted.getMessage()); }
	
	/**
	 * The factories from here to the comment-by-email group correspond to the new-entry and
	 * comment ones above, for submissions arriving by email.
	 */
	public static final LoginException newEntryByEmailNotPermittedException(Login<?> login) { return new LoginException(login, SecurityViolationType.NewEntryByEmailNotPermitted.getMessage()); }
	public static final LoginException newEntryByEmailNotPermittedInProjectException(Login<?> login, Project project) { 
		return new LoginException(login, SecurityViolationType.NewEntryByEmailNotPermittedInProject.getMessage(getArgs(project)));
	}
	public static final LoginException newEntryByEmailNotPermittedInProjectAccessDeniedException(Login<?> login) {
		return new LoginException(login, SecurityViolationType.NewEntryByEmailNotPermittedInProjectAccessDenied.getMessage());
	}
	public static final LoginException commentByEmailNotPermittedException(final Login<?> login) { return new LoginException(login, SecurityViolationType.CommentNotPermitted.getMessage()); }
	public static final LoginException commentByEmailNotPermittedCommentTargetProjectAccessDeniedException(Login<?> login) { 
		return new LoginException(login, SecurityViolationType.CommentByEmailNotPermittedCommentTargetProjectAccessDenied.getMessage());
	}
	public static final LoginException commentByEmailNotPermittedCommentDestinationProjectAccessDeniedException(Login<?> login) {
		return new LoginException(login, SecurityViolationType.CommentByEmailNotPermittedCommentDestinationProjectAccessDenied.getMessage());
	}
	/**
	 * As in the non-email form, targetProj precedes destination in the argument array.
	 */
	public static final LoginException commentByEmailNotPermittedInDestinationProjectException(Login<?> login, Project targetProj, Project destination) {
		return new LoginException(login, SecurityViolationType.CommentByEmailNotPermittedInDestinationProject.getMessage(getArgs(targetProj, destination) ));
	}
	public static final LoginException commentByEmailNotPermittedInRequiredModerationProjectException(Login<?> login, Project targetProj, Project moderationProj) {
		return new LoginException(login, SecurityViolationType.CommentByEmailNotPermittedInRequiredModerationProject.getMessage(getArgs(targetProj, moderationProj)));
	}
	public final static LoginException commentByEmailNotPermittedInRequiredSelfModerationProjectException(final Login<?> login, final Project targetSelfModerationProj) {
		return new LoginException(login, SecurityViolationType.CommentByEmailNotPermittedInRequiredSelfModerationProject.getMessage(getArgs(targetSelfModerationProj)));
	}
	/**
	 * The only argument is the display name of the project passed as targetProj.
	 */
	public final static LoginException commentByEmailNotPermittedRequiredModerationProjectAccessDeniedException(final Login<?> login, final Project targetProj) {
		return new LoginException(login, SecurityViolationType.CommentByEmailNotPermittedRequiredModerationProjectAccessDenied.getMessage(getArgs(targetProj)));
	}
	/**
	 * Takes only the login; the message has no arguments.
	 */
	public final static LoginException allProjectsGoalsListEditDenied(final Login<?> login) {
		return new LoginException(login, SecurityViolationType.AllProjectsGoalsListEditDenied.getMessage());
	}
	/**
	 * Unlike every other factory here, this returns a MessageException: the text is looked up
	 * through i18n.core with the given key and handed to SecurityExceptionUtil, and no Login is
	 * attached.
	 */
	public final static MessageException loginDisabledDuringWebdavMigrationException() {
		return SecurityExceptionUtil.customInvalidConditionFriendlyException(i18n.core("error_message_login_disabled_webdav_migration"));
	}
}
