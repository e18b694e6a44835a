/*
 * Exposes a project setup tool that opens the setup page from the URL generator, either for one
 * chosen project or in its generic form. The display decides visibility from admin rights over the
 * projects of the default journal request, and it names a project only when the choice is
 * unambiguous. The handler takes its project from the target id, falling back to the default
 * journal request's project.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.util.Set;

/**
 * Create view action handler for project setup.
 *
 */
public final class ProjectSetup extends ViewAction {

    /**
     * @param config configuration object
     */
    public ProjectSetup(Configuration config) {
        super(config);
    }

    @Override
    public final ViewActionHandler createActionHandler(Context context) {
        return new ProjectSetupHandler(context);
    }

    @Override
    public final ViewActionDisplay createActionDisplay(Context context) {
        return new ProjectSetupDisplay(context);
    }


    private final class ProjectSetupHandler extends RedirectViewActionHandler {

        private ProjectSetupHandler(Context context) {
            super(context);
        }

        @Override
        protected final String getRedirectUrl() {
            return context.getUrl().getUrlGenerator().projectSetup(getTargetProject());
        }

        /**
         * When getTargetId returns null, the project comes from the default journal request
         * instead of from the id.
         */
        private final Project getTargetProject() {
            TractionId dirId = getTargetId();
            if (dirId == null) {
                return context.getDefaultJournalRequest().getProject();
            }
            return dirId.getProject();
        }

    }

    private final class ProjectSetupDisplay extends ToolViewActionDisplay {

        private ProjectSetupDisplay(Context context) {
            super(context);
        }

        @Override
        public final int showToolMode() {
            // Returns -1 if the security manager grants admin for at least one project of the
            // default journal request, otherwise 0. An empty project set gives 0.
            boolean adminAnywhere = context.getDefaultJournalRequest().getProjects().stream()
                    .anyMatch(context.getSecurityManager()::checkAdminQ);
            return adminAnywhere ? -1 : 0;
        }

        @Override
        public final String getToolDisplayName() {
            return i18n.core("action_ProjectSetup_tool");
        }

        @Override
        public final String getWindowUrl() {
            Project project = getTargetProject();
            return project == null
                    ? context.getUrl().getUrlGenerator().projectSetup()
                    : context.getUrl().getUrlGenerator().projectSetup(project);
        }

        @Override
        public final String getWindowName() {
            return null;
        }

        /**
         * Prefers the only project of a single-project request when the user administers it.
         * Otherwise it returns one of the user's administered projects only when there is exactly
         * one. For example, with a two-project request and exactly one administered project
         * overall, that project is returned; with two administered projects, null makes
         * getWindowUrl use the generic setup page.
         */
        private final Project getTargetProject() {
            CJournalRequest jr = context.getDefaultJournalRequest();
            if (jr.isSingleProject()) {
                Project project = jr.getOnlyProject();
                if (context.getSecurityManager().checkAdminQ(project)) {
                    return project;
                }
            }
            Set<? extends Project> projects = context.getProjects().getAdminister();
            if (projects.size() == 1) {
                return projects.iterator().next();
            }
            return null;
        }

    }

}
