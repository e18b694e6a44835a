/*
 * Names each outcome of a check on moving an entry from its source project to a destination
 * project, and turns a failed outcome into an exception. Visibility and permission failures become
 * login errors, which are wrapped as authentication exceptions. State and naming conflicts become
 * friendly messages built from localized text. throwException tries the login mapping first and
 * the message mapping second, and every status other than ALLOWED is covered by exactly one of
 * them, so each non-allowed status throws.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;

import core.traction.sdk.util.SecurityExceptionUtil;

import tsi.auth.LoginException;
import tsi.auth.LoginExceptionUtil;

public enum MovePermissionStatus {

    ALLOWED,
    
  /**
   * Source-side visibility and permission failures, each mapped to a login exception by
   * getLoginException.
   */
  INVALID_OR_INVISIBLE_SOURCE_PROJECT,
  INVALID_OR_INVISIBLE_ENTRY,
  NO_ERASE_PERMISSION_IN_SOURCE_PROJECT,
  ERASE_OWN_ONLY_NOT_ORIGINAL_AUTHOR,
  
  /**
   * Destination-side visibility and permission failures, also mapped to login exceptions.
   */
  INVALID_OR_INVISIBLE_DESTINATION_PROJECT,
  NO_AUTHOR_PERMISSION_IN_DESTINATION_PROJECT,
  NO_AUTHOR_PERMISSION_IN_ANY_ACTIVE_PROJECTS,
  /**
   * Unlike its neighbours, this status maps to a message exception rather than a login exception.
   */
  SAME_SOURCE_AND_DESTINATION_PROJECTS,
  
  /**
   * Entry, project-state and naming conflicts, all mapped to message exceptions by
   * getOtherException.
   */
  ENTRY_ERASED,
  READ_ONLY_SOURCE_PROJECT,
  INACTIVE_SOURCE_PROJECT,
  NO_SUCH_SOURCE_ENTRY,
  IMMOVABLE_RECORD_TYPE,
  NAMES_FROM_OTHER_PROJECT_OR_GLOBAL,
  NAME_COLLISION,
  READ_ONLY_DESTINATION_PROJECT,
  INACTIVE_DESTINATION_PROJECT;

  
  public final boolean isAllowed() {
    if ( this == ALLOWED ) {
      return true;
    }
    return false;
  }
  /*--------------------------------------------------------* 
   * ((( PERMISSIONS EXCEPTIONS )))
   *-------------------------------------------------------*/
  public final void throwException(User user, TractionId sourceEntry, Project destination) throws AuthenticationException, MessageException {
    // ALLOWED returns before either mapping runs, so the arguments are not read in that case.
    if (isAllowed()) {
      return;
    }
    // Returns null for every status it does not cover, which passes control on to the message
    // mapping.
    LoginException loginXcp = getLoginException(user, sourceEntry, destination);
    if ( loginXcp != null ) {
      // The login failure is wrapped, so callers receive an AuthenticationException rather than
      // the raw LoginException.
      throw SecurityExceptionUtil.authenticationException(loginXcp);
    }
    TractionRuntimeException otherXcp = getOtherException(user, sourceEntry, destination);
    if ( otherXcp != null ) {
      throw otherXcp;
    }
  }
  /*-------------------------------------------------------* 
   * ((( AUTHENTICATION ISSUES )))
   *-------------------------------------------------------*/
  private final LoginException getLoginException(User user, TractionId sourceId, Project destination) {
    switch ( this ) {
      // The source and destination project cases build the same exception from the user alone, so
      // the message does not say which project was hidden.
      case INVALID_OR_INVISIBLE_SOURCE_PROJECT: return LoginExceptionUtil.projectAccessDeniedException(SecurityExceptionUtil.getDefaultLogin(user));
      case INVALID_OR_INVISIBLE_ENTRY: return LoginExceptionUtil.entryAccessDeniedException(SecurityExceptionUtil.getDefaultLogin(user), sourceId);
      case NO_ERASE_PERMISSION_IN_SOURCE_PROJECT: return LoginExceptionUtil.eraseEntryNotPermittedException(SecurityExceptionUtil.getDefaultLogin(user), sourceId);
      case ERASE_OWN_ONLY_NOT_ORIGINAL_AUTHOR: return LoginExceptionUtil.eraseOtherAuthorEntryNotPermittedException(SecurityExceptionUtil.getDefaultLogin(user), sourceId);
      case INVALID_OR_INVISIBLE_DESTINATION_PROJECT: return LoginExceptionUtil.projectAccessDeniedException(SecurityExceptionUtil.getDefaultLogin(user));
      case NO_AUTHOR_PERMISSION_IN_DESTINATION_PROJECT: return LoginExceptionUtil.newEntryNotPermittedInProjectException(SecurityExceptionUtil.getDefaultLogin(user), destination);
      // With no single destination, the failure is reported against the user only, not against a
      // project.
      case NO_AUTHOR_PERMISSION_IN_ANY_ACTIVE_PROJECTS:
        return LoginExceptionUtil.newEntryNotPermittedException(SecurityExceptionUtil.getDefaultLogin(user));
      // Message-type statuses and ALLOWED fall through to null so that throwException can try the
      // other mapping.
      default: return null;
    }
  }
  /*-------------------------------------------------------* 
   * ((( OTHER ISSUES )))
   *-------------------------------------------------------*/
  private final MessageException getOtherException(User user, TractionId sourceEntry, Project destination) {
    // Returns null for authentication statuses and ALLOWED; sourceEntry must be non-null for every
    // case here, and destination must be non-null for the name-collision and destination-project cases.
    switch ( this ) {
      case SAME_SOURCE_AND_DESTINATION_PROJECTS:
        return SecurityExceptionUtil.customInvalidConditionFriendlyException( i18n.core("TSM_moveentry_error_message_same_source_destination", new String[]{sourceEntry.getName()}));
      case ENTRY_ERASED:
        return SecurityExceptionUtil.customInvalidConditionFriendlyException( i18n.core("TSM_moveentry_error_message_entry_erased", new String[]{sourceEntry.getName()}));
      case READ_ONLY_SOURCE_PROJECT:
          // Source project state errors take the project from the entry itself, not from
          // destination.
          return SecurityExceptionUtil.genericTargetReadOnlyException(sourceEntry.getProject());
      case INACTIVE_SOURCE_PROJECT:
          return SecurityExceptionUtil.genericTargetInactiveException(sourceEntry.getProject());
      case NO_SUCH_SOURCE_ENTRY:
          return SecurityExceptionUtil.noSuchEntryException(sourceEntry);
      case IMMOVABLE_RECORD_TYPE:
        return SecurityExceptionUtil.customInvalidConditionFriendlyException( i18n.core("TSM_moveentry_error_message_special_record_type", new String[]{sourceEntry.getName()}));
      case NAMES_FROM_OTHER_PROJECT_OR_GLOBAL:
          // Only this case guards against a null destination, putting an empty display name in the
          // message.
          return SecurityExceptionUtil.customInvalidConditionFriendlyException( i18n.core("TSM_moveentry_error_message_names_from_other_projects_or_global", new String[]{sourceEntry.getName(), destination == null ? "" : destination.getDisplayName()}));
      case NAME_COLLISION:
          return SecurityExceptionUtil.customInvalidConditionFriendlyException( i18n.core("TSM_moveentry_error_message_name_collision", new String[]{sourceEntry.getName(), destination.getDisplayName()}));
      case READ_ONLY_DESTINATION_PROJECT:
          // Destination state errors use keys from the new-entry message set rather than the
          // move-entry set.
          return SecurityExceptionUtil.customInvalidConditionFriendlyException( i18n.core("TSM_newentry_destination_project_read_only", new String[]{destination.getDisplayName()}) );
      case INACTIVE_DESTINATION_PROJECT:
          return SecurityExceptionUtil.customInvalidConditionFriendlyException( i18n.core("TSM_newentry_destination_project_inactive", new String[]{destination.getDisplayName()}) );
      default: return null;
    }
  }

}
