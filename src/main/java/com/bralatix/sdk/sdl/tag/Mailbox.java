/*
 * Decides whether a mailbox is available for the scope and, when it is, stores the delivery
 * address and two true/false flags as scope variables. The project comes from the scope or from
 * the journal request. The project path needs the project to be active and AUTHOR_EMAIL permission
 * on it, while the no-project path checks that permission against null and can only use the
 * journal-wide mailbox. Both paths end in modifyScope, so the three variables are either set
 * together or not at all.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.JournalProperties;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.ProjectTag;

public class Mailbox extends BooleanScopeTag {
    public Mailbox(Configuration config) {
        super(config);
    }

    
    /**
     * Read as a boolean that defaults to false; when true, a project uses the journal mailbox even
     * if its own mailbox is enabled.
     */
    public static final String
        ATTR_FORCE_SERVER_MAILBOX_FOR_PROJECT = "forceservermailboxforproject";
    
    /**
     * The two flag variables hold the strings "true" or "false" from String.valueOf, and the
     * address variable holds the chosen mailbox address.
     */
    public static final String
        VAR_MAILBOX_PROJECT = "mailbox.project",
        VAR_MAILBOX_ADDRESS = "mailbox.address",
        VAR_MAILBOX_PROJECT_SERVER_MAILBOX = "mailbox.project.servermailbox";
    
    @Override
    public final boolean isTrue(Scope scope) {
        Project project = getProject(scope);
        if (project != null) {
            // Only this success path writes the project back as the scope's current project. An
            // inactive project or missing permission returns false without falling back to the
            // server mailbox.
            if (project.isActive() && scope.getContext().getSecurityManager().checkPermissionQ(project, Permission.AUTHOR_EMAIL)) {
                if (modifyScopeForProject(scope, project)) {
                    scope.setCurrentProject(project);
                    return true;
                }
            }
            return false;
        } else {
            if (scope.getContext().getSecurityManager().checkPermissionQ((Project)null, Permission.AUTHOR_EMAIL)) {
                return modifyScopeForServer(scope);
            }
            return false;
        }
    }
    
    protected Project getProject(Scope scope) {
        Project ret = scope.getCurrentProject();
        if (ret != null) return ret;
        if (scope.getCurrentJournalRequest().includesAllProjects()) {
            return null;
        }
        return scope.getCurrentJournalRequest().getOnlyProject(); // may still be null
    }
    
    protected boolean forceServerMailboxForProject(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FORCE_SERVER_MAILBOX_FOR_PROJECT, scope, null), false);
    }
    
    private final boolean modifyScopeForProject(Scope scope, Project project) {
        ProjectSettings settings = project.getSettings();
        // For example, if the project's mailbox is disabled and the journal mailbox is enabled,
        // the result is mailbox.project=true, the journal address, and
        // mailbox.project.servermailbox=true.
        if (forceServerMailboxForProject(scope) || !settings.getMailboxEnabled()) {
            return modifyScopeForServer(scope, project);
        } else {
            modifyScope(scope, true, settings.getMailboxAddress(scope.getContext()), false);
            return true;
        }
    }
    
    private final boolean modifyScopeForServer(Scope scope) {
        return modifyScopeForServer(scope, null);
    }
    
    private final boolean modifyScopeForServer(Scope scope, Project project) {
        JournalProperties properties = scope.getContext().getJournal().getJournalProperties();
        if (!properties.getMailboxEnabled()) {
            return false;
        } else {
            boolean toProject = project != null;
            modifyScope(scope, toProject, properties.getMailboxAddress(), toProject);
            return true;
        }
    }
    
    private final void modifyScope(Scope scope, boolean toProject, String address, boolean toProjectViaServerInbox) {
        scope.setVariable(VAR_MAILBOX_PROJECT, String.valueOf(toProject));
        scope.setVariable(VAR_MAILBOX_ADDRESS, address);
        scope.setVariable(VAR_MAILBOX_PROJECT_SERVER_MAILBOX, String.valueOf(toProjectViaServerInbox));
    }

}
