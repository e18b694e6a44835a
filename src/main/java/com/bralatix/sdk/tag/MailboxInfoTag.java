package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.JournalProperties;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Determines whether we are in mailbox reading mode.
 * If we are in this mode then the following scope variables are set
 * <dl>
 * <dt>{@value #VAR_MAILBOX_PROJECT}</dt>
 * <dd>A Boolean string; "true" if we are reading this as a project mailbox, false if this is a server mailbox</dd>
 * <dt>{@value #VAR_MAILBOX_ADDRESS}</dt>
 * <dd>The address of the mailbox we are reading</dd>
 * <dt>{@value #VAR_MAILBOX_PROJECT_SERVER_MAILBOX}</dt>
 * <dd>A Boolean string; "true" if we are reading a project mailbox through the server mailbox</dd>
 * </dl>
 * 
 */
public class MailboxInfoTag extends BooleanScopeTag {
  
  static public final String ATTR_FORCE_SERVER_MAILBOX_FOR_PROJECT  = "forceservermailboxforproject";
  
  static public final String VAR_MAILBOX_PROJECT                    = "mailbox.project";
  static public final String VAR_MAILBOX_ADDRESS                    = "mailbox.address";
  static public final String VAR_MAILBOX_PROJECT_SERVER_MAILBOX     = "mailbox.project.servermailbox";

  public MailboxInfoTag(Configuration config) {
    super(config);
  }

  @Override
  final public boolean isTrue(Scope scope) {
    // A project that is active, where the user has the author-email permission, uses the project
    // mailbox; with no project, the server mailbox needs the author-email permission checked
    // against a null project.
    Project project = getProject(scope);
    if (project != null) {
      if (project.isActive() && scope.getContext().getSecurityManager().checkPermissionQ(project, Permission.AUTHOR_EMAIL)) {
        // Mailbox for a project.
        if (modifyScopeForProject(scope, project)) {
          // The current project is set only when mailbox variables were written for it.
          scope.setCurrentProject(project);
          return true;
        }
      }
    }
    else {
      if (scope.getContext().getSecurityManager().checkPermissionQ(null, Permission.AUTHOR_EMAIL)) {
        // Mailbox for the server as a whole.
        return modifyScopeForServer(scope);
      }
    }
    return false;
  }

  /**
   * Gets the project used to determine the mailbox state.
   * Can return null in which case the server mailbox should be used. 
   * 
   * @return The project, or null if the project should make use of the server level mailbox only. 
   */
  protected Project getProject(Scope scope) {
    // With no current project, a request over all projects means the server mailbox; otherwise the
    // request's only project is used.
    Project fromScope = scope.getCurrentProject();
    if (fromScope != null) {
      return fromScope;
    }
    else if (scope.getCurrentJournalRequest().includesAllProjects()) {
      return null;
    }
    return scope.getCurrentJournalRequest().getOnlyProject();
  }

  /**
   * If true then Traction will ignore any project level mailbox settings and instead
   * assume all project level mailboxes are embedded within the server mailbox.
   */
  protected boolean forceServerMailboxForProject(Scope scope) {
    // Absent or unparsable attribute values mean false.
    return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FORCE_SERVER_MAILBOX_FOR_PROJECT,scope,null),false);
  }
  
  private final boolean modifyScopeForProject(Scope scope, Project project) {
    ProjectSettings settings = project.getSettings();
    // A forced server mailbox or a disabled project mailbox falls back to the server mailbox; that
    // fallback fails if the server mailbox is disabled too.
    if (forceServerMailboxForProject(scope) || !settings.getMailboxEnabled()) {
      return modifyScopeForServer(scope, project);
    }
    else {
      modifyScope(scope, true, settings.getMailboxAddress(scope.getContext()),false);
      return true;
    }
  }
  
  private final boolean modifyScopeForServer(Scope scope) {
    return modifyScopeForServer(scope, null);
  }
  
  private final boolean modifyScopeForServer(Scope scope, Project project) {
    JournalProperties journalProps = scope.getContext().getJournal().getJournalProperties();
    if (!journalProps.getMailboxEnabled()) {
      return false;
    }
    // Reaching a project through the server mailbox sets both the project and server mailbox flags
    // to true.
    boolean toProject = project != null;
    modifyScope(scope, toProject, journalProps.getMailboxAddress(), toProject);
    return true;
  }
  
  /**
   * All three variables are always set together, so a template never sees a partial mailbox state.
   */
  private final void modifyScope(Scope scope, boolean toProject, String address, boolean toProjectViaServerInbox) {
    scope.setVariable(VAR_MAILBOX_PROJECT, String.valueOf(toProject));
    scope.setVariable(VAR_MAILBOX_ADDRESS, address);
    scope.setVariable(VAR_MAILBOX_PROJECT_SERVER_MAILBOX, String.valueOf(toProjectViaServerInbox));
  }
}
