/*
 * Sets up the new-entry form for process articles around the process project that TomUtil reports
 * for the context. modifyNormalGwtActionProperties replaces 'project' with that process project.
 * Through getDefaultProcessProject, it may keep the replaced project, or the request's single
 * project, as the 'tom_process_projects' default. showToolMode checks authoring and reclassify
 * rights against the same process project to pick its mode. View-based entry creation is turned
 * off for this action.
 */
package com.bralatix.tom.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.tom.TomUtil;
import com.bralatix.view.action.NewArticle;

public final class NewProcess extends NewArticle {

    public NewProcess(final Configuration config) {
        super(config);
    }

    public final ViewActionDisplay createActionDisplay(final Context context) {
        return new NewProcessDisplay(context);
    }

    protected final class NewProcessDisplay extends NewArticleDisplay {
        private NewProcessDisplay(final Context context) {
            super(context);
        }

        @Override
        protected final void modifyNormalGwtActionProperties(
                                                             final GetPutProperty gwtActionProps) {
            super.modifyNormalGwtActionProperties(gwtActionProps);

            final Project defaultProcessProj = TomUtil
                .getDefaultProcessProject(this.context);
            // With no process project, the superclass properties are left as they are.
            if (defaultProcessProj == null) {
                return;
            }

            // The old 'project' value, or '' when missing, has to be read before saveInt
            // overwrites that key with the process project id; otherwise the previous choice would
            // be lost.
            final String previousDefaultProjKey = SimpleProperties.loadString(
                                                                              gwtActionProps, "project", "");
            SimpleProperties.saveInt(gwtActionProps, "project",
                                     defaultProcessProj.getId());

            final Project previousDefaultProj = this.context
                .getSdkFactory()
                .createProjectFromIdOrName(previousDefaultProjKey);
            final Project processProjDefault = getDefaultProcessProject(
                                                                        previousDefaultProj, defaultProcessProj);

            // A null result means the process project already covers the case, so
            // 'tom_process_projects' gets no default.
            if (processProjDefault != null) {
                SimpleProperties
                    .saveInt(
                             getGwtActionPropertiesFormDefaults(gwtActionProps),
                             "tom_process_projects", processProjDefault.getId());
            }
        }

        private final Project getDefaultProcessProject(
                                                       final Project previousDefaultProj,
                                                       final Project defaultProcessProj) {

            // Keeps the previous project when it is valid and differs from the process project,
            // and the user may reclassify into the process project. Example: previous 'Quality',
            // process project 'Processes' and a passing check gives 'Quality'.
            if (previousDefaultProj.isValid() && // previously set to something
                    !previousDefaultProj.equals(defaultProcessProj) && // but not the default process project
                    this.context.getSecurityManager().checkReclassifyQ(
                                                                       defaultProcessProj) // and the user can classify
            ) {
                return previousDefaultProj;
            }

            final Project projOnlyDefaultProj = this.context
                .getDefaultJournalRequest().getOnlyProject();
            // Otherwise, a default journal request restricted to one project supplies the value.
            // The same inequality check applies, but the reclassify check runs on that single
            // project instead.
            if (projOnlyDefaultProj != null && // there's only one project in the request
                    !previousDefaultProj.equals(defaultProcessProj) && // previous is not the default process project
                    this.context.getSecurityManager().checkReclassifyQ(
                                                                       projOnlyDefaultProj) // and the user can classify
            ) {
                return projOnlyDefaultProj;
            }

            // default process project is already set, not going to change it
            // even if we're restricted to just that project
            return null;
        }

        protected final void modifyNormalNewUrl(final TractionUrl url) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final int showToolMode() {
            // Without a process project the superclass decides. Otherwise the result is -1 only
            // when every one of three checks passes: the user can author into the process project,
            // the entry class can be authored there, and the user may reclassify into the single
            // project named in the URL. In every other case it is 0.
            final Project defaultProcessProj = TomUtil
                .getDefaultProcessProject(this.context);
            if (defaultProcessProj == null) {
                return super.showToolMode();
            }

            if (this.context.getSecurityManager().checkAuthorQ(
                                                               defaultProcessProj)
                && getEntryClass().canAuthor(this.context,
                                             defaultProcessProj)) {
                // the user must also be able to classify into the project
                // given in the URL
                final Project project = this.context
                    .getSdkFactory().createProjectFromIdOrName(
                                                               getSingleProjFromUrl());
                // A project from the URL that is not valid becomes null before the reclassify
                // check.
                final Project validProj = HasBasicProperties
                    .invalidToNull(project);
                if (this.context.getSecurityManager().checkReclassifyQ(validProj)) {
                    return -1;
                }
            }

            return 0;
        }
    }

    protected final boolean supportsViewBasedEntryCreation() {
        return false;
    }
}
