/*
 * Maps each kind of security violation to a fixed integer code and builds the matching user
 * message from it. Every getMessage overload funnels into the array version, which passes the type
 * name "sec", the constant's code and the arguments to FormattedMessage. Only the code travels
 * with the message, so neither the declaration order nor the ordinal affects which message is
 * chosen. Two constants sharing a code would produce identical messages.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.util.FormattedMessage;

public enum SecurityViolationType {

  /**
   * Codes 1 to 22 run without gaps; after them, numbering jumps to a new ten for each action
   * group, leaving spare codes inside every group.
   */
  Welcome(1),
  BadCredentials(2),
  AccessDenied(3),
  OperationNotPermitted(4),
  InactiveAccount(5),
  AmbiguousEmailAddress(6),
  AmbiguousPrincipal(7),
  LogoutCompleted(8),
  BadOwnerPassword(9),
  AuthorizationHeaderMissing(10),
  AuthorizationHeaderRequiresBasic(11),
  AuthorizationHeaderRequiresNtlm(12),
  AuthorizationHeaderRequiresBasicOrNtlm(13),
  SessionCookieRemoteIPAddressMismatch(14),
  SecureLogoutConfirmationAndWarning(15),
  SecureAuthBypassKeyPassword(16),
  DirectoryServerError(17),
  NoAccessPermissionsInActiveProjects(18),
  X509CertificateRequired(19),
  AuthenticationDisabled(20),
  AuthorizationHeaderRequiresBasicOrNegotiate(21),
  AuthorizationHeaderRequiresNegotiate(22),
  
  // -------------------
  // Access denied
  // -------------------

  ProjectAccessDenied(30),
  EntryAccessDenied(31),
  EntryHistoryAccessDenied(32),
  
  NewEntryNotPermitted(40),
  NewEntryNotPermittedInProject(41),

  EditNotPermitted(42),
  EditNotPermittedInProject (43),
  EditEntryNotPermitted(44),
  EditLockedEntryNotPermitted(45),
  EditOtherAuthorEntryNotPermitted(46),

  CommentNotPermitted(50),
  CommentNotPermittedCommentTargetProjectAccessDenied(51),
  CommentNotPermittedCommentDestinationProjectAccessDenied(52),
  CommentNotPermittedInDestinationProject(53),
  CommentNotPermittedInRequiredModerationProject(54),
  CommentNotPermittedInRequiredSelfModerationProject(55),
  CommentNotPermittedRequiredModerationProjectAccessDenied(56),

  ReclassifyNotPermitted(60),
  ReclassifyNotPermittedInProject(61),

  CreateLabelNameNotPermitted(62),
  CreateLabelNameNotPermittedInProject(63),

  /**
   * Moderation
   */
  ModerateOwnNotPermittedInProject(70),
  ModerateOtherNotPermittedInProject(71),

  EmailOutNotPermitted(80),
  VisitorEmailOutNotPermitted(81),

  InvitationNotPermitted(90),
  InvitationNotPermittedProject(91),

  EraseNotPermitted(100),
  EraseNotPermittedInProject(101),
  EraseEntryNotPermitted(102),
  EraseOtherAuthorEntryNotPermitted(103),
  EraseSystemEntryNotPermitted(104),

  UserAdminOwnNotPermitted(110),
  UserAdminOtherNotPermitted(111),
  UserAdminAnyNotPermitted(112),

  AccessAddressBookNotPermitted(120),

  OIDCTokenMissingOrInvalid(130),
  
  
  NewEntryByEmailNotPermitted(140),
  NewEntryByEmailNotPermittedInProject(141),
  NewEntryByEmailNotPermittedInProjectAccessDenied(142),
  /**
   * Codes 150 to 156 repeat the suffixes of the comment codes 50 to 56, each 100 higher; 140 and
   * 141 do the same for 40 and 41.
   */
  CommentByEmailNotPermitted(150),
  CommentByEmailNotPermittedCommentTargetProjectAccessDenied(151),
  CommentByEmailNotPermittedCommentDestinationProjectAccessDenied(152),
  CommentByEmailNotPermittedInDestinationProject(153),
  CommentByEmailNotPermittedInRequiredModerationProject(154),
  CommentByEmailNotPermittedInRequiredSelfModerationProject(155),
  CommentByEmailNotPermittedRequiredModerationProjectAccessDenied(156),

  AllProjectsGoalsListEditDenied(160),

  /**
   * The lone semicolon ends the constant list, so the trailing comma after the last constant is
   * legal.
   */
  ;
  
  public static final String SECURITY_MESSAGE_FACTORY_TYPE_NAME = "sec";

  private final int code;

  private SecurityViolationType(int code) {
    this.code = code;
  }

  public final FormattedMessage getMessage() {
    // An empty array rather than null, so the message receives zero arguments.
    return getMessage(new String[0]);
  }

  public final FormattedMessage getMessage(String arg) {
    // A null argument becomes a one-element array holding null, not an empty argument list.
    return getMessage(new String[] { arg });
  }

  public final FormattedMessage getMessage(String[] args) {
    return new FormattedMessage(SECURITY_MESSAGE_FACTORY_TYPE_NAME, this.code, args);
  }

}
