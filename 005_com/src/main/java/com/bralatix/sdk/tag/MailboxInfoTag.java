/*
 * Decides whether mail-in is available for one project or for the whole server and, when it is,
 * sets three mailbox variables. isTrue picks the project, checks that it is active and that
 * AUTHOR_EMAIL is granted, then chooses between project-level and server-wide settings. Every
 * variable write goes through modifyScope.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.JournalProperties;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Determines if mailbox is enabled and sets variables defining relevant info.
 * If the <code>forceservermailboxforproject</code> attribute is specified, then
 * server-wide email enablement & inbox will be used.
 * <p>
 * If the current context does not support AUTHOR_EMAIL permission, the tag
 * always returns false.
 */
public class MailboxInfoTag
    extends
    BooleanScopeTag {

  /** default: false */
  public static final String ATTR_FORCE_SERVER_MAILBOX_FOR_PROJECT = "forceservermailboxforproject";

  public static final String VAR_MAILBOX_PROJECT = "mailbox.project";
  public static final String VAR_MAILBOX_ADDRESS = "mailbox.address";
  public static final String VAR_MAILBOX_PROJECT_SERVER_MAILBOX = "mailbox.project.servermailbox";



  @Override
  public final boolean isTrue(final Scope scope) {
    // With a project, success also makes it the scope's current project. Without one, the
    // permission is checked with a null project and only the server mailbox counts.
    final Project project = getProject(scope);
    if (project != null) {
      if (!project.isActive()
          || !scope.getContext()
              .getSecurityManager()
              .checkPermissionQ(project,
                  Permission.AUTHOR_EMAIL)
          || !modifyScopeForProject(scope,
                  project)) {
        return false;
      }
      scope.setCurrentProject(project);
      return true;
    } else {
      if (!scope.getContext()
          .getSecurityManager()
          .checkPermissionQ(null,
              Permission.AUTHOR_EMAIL)) {
        return false;
      }
      return modifyScopeForServer(scope);
    }
  }

  /**
   * A current project in scope wins. Otherwise the result is null when the request covers all
   * projects, else the request's only project.
   */
  protected Project getProject(final Scope scope) {
    final Project fromScope = scope.getCurrentProject();
    if (fromScope != null) {
      return fromScope;
    } else if (scope.getCurrentJournalRequest().includesAllProjects()) {
      return null;
    } else {
      return scope.getCurrentJournalRequest()
          .getOnlyProject();
    }
  }

  /**
   * A missing or unparsable attribute counts as false.
   */
  protected boolean forceServerMailboxForProject(final Scope scope) {
    return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FORCE_SERVER_MAILBOX_FOR_PROJECT,
        scope,
        null),
        false);
  }

  private final boolean modifyScopeForProject(final Scope scope,
                                              final Project project) {
    final ProjectSettings settings = project.getSettings();
    // Example: project mailbox disabled and server mailbox enabled gives project "true", the
    // server address, and servermailbox "true".
    if (forceServerMailboxForProject(scope)
        || !settings.getMailboxEnabled()) {
      // SERVER-WIDE
      return modifyScopeForServer(scope,
          project);
    } else {
      // PROJECT-LEVEL
      modifyScope(scope,
          true,
          settings.getMailboxAddress(scope.getContext()),
          false);
      return true;
    }
  }

  private final boolean modifyScopeForServer(final Scope scope) {
    return modifyScopeForServer(scope,
        null);
  }

  private final boolean modifyScopeForServer(final Scope scope,
                                             final Project project) {
    final JournalProperties journalProps = scope.getContext()
        .getJournal()
        .getJournalProperties();
    // A disabled server mailbox makes the tag false with no variables set, even when a project was
    // found.
    if (!journalProps.getMailboxEnabled()) {
      return false;
    } else {
      // A non-null project sets both flags to true; the all-projects case sets both to false.
      final boolean toProject = project != null;
      modifyScope(scope,
          toProject,
          journalProps.getMailboxAddress(),
          toProject);
      return true;
    }
  }

  private final void modifyScope(final Scope scope,
                                 final boolean toProject,
                                 final String address,
                                 final boolean toProjectViaServerInbox) {
    // The flags are stored as the strings "true" or "false".
    scope.setVariable(VAR_MAILBOX_PROJECT,
        String.valueOf(toProject));
    scope.setVariable(VAR_MAILBOX_ADDRESS,
        address);
    scope.setVariable(VAR_MAILBOX_PROJECT_SERVER_MAILBOX,
        String.valueOf(toProjectViaServerInbox));
  }
}
