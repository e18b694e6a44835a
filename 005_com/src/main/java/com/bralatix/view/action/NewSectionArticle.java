package com.bralatix.view.action;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.ViewActionDisplay;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds a new article using the defaults of the current section.
 */
// scoped to section: preselects a default project, labels, and assigned-to user.
//    also preselects a default template for sections.
public class NewSectionArticle extends NewArticle {

    // a redefined version of the NewArticleDisplay class which takes the section into account when building the 'add article' url.
    public class NewSectionDisplay extends NewArticleDisplay {

        /**
         * A return of -1 shows the tool as enabled and 0 hides it, so the tool only appears inside
         * a section that allows adding.
         */
        @Override
        public int showToolMode() {
            final Section section = this.section(this.context);
            if (section != null && section.getShowAdd()) {
                return -1;
            } else {
                return 0;
            }
        }

        // show "Add" as the tool name
        @Override
        public String getToolDisplayName() {
            return i18n.core("Add");
        }

        /**
         * A null argument falls back to this display's own context. Returns null when there is no
         * current scope or the scope has no section.
         */
        protected Section section(Context context) {
            if (context == null) {
                context = this.context;
            }
            Scope currentScope = context.getCurrentScope();
            return currentScope == null ? null : currentScope.getCurrentSection();
        }

        // the entry class is based on the section.
        @Override
        protected EntryClass getEntryClass() {
            // With no current section there is no entry class, and the result is null.
            final Section section = this.section(this.context);
            if (section == null) {
                return null;
            }
            return section.getEntryClass();
        }

        // adds the section's defaults to the url.
        @Override
        protected void modifyNormalNewUrl(TractionUrl url) {
            // Outside a section the url is left as it is, and even the parent's defaults are not
            // applied.
            final Section section = this.section(this.context);
            if (section == null) {
                return;
            }
            super.modifyNormalNewUrl(url);
            // The section's defaults are layered on after the parent's, so any project set by the
            // parent is replaced here.
            Project targetProject = section.getDefaultProjectForAdd();
            if (targetProject != null) {
                url.setProj(targetProject.getKey());
            }
            User assignee = section.getSearchTargetUser();
            if (assignee != null) {
                url.setParameter("edit_property_assigned", String.valueOf(assignee.getId()));
            }
            // Labels that are blank or only whitespace become null, so no empty edit_labels
            // parameter is ever sent.
            String topicStr = StringUtils.trimToNull(section.getLabelsForAdd());
            if (topicStr != null) {
                url.setParameter("edit_labels", topicStr);
            }

            // select the template id from the section, if present
            TractionId templateID = section.getTemplateId();
            // A template is only loaded when its id is present and valid. The request then
            // switches to the edit form, and section defaults are superimposed on the template
            // rather than replaced by it.
            if (templateID != null && templateID.isValid()) {
                url.setParameter("form", "edit");
                url.setParameter("edit_action", EditFormParser.Action.LOAD_TEMPLATE.getValue());
                url.setParameter("edit_load_template_id", templateID.toString());
                url.setParameter("edit_superimpose_on_template", "true");
            }

            // This asks the new window to refresh the page that opened it once the article is
            // saved.
            url.setParameter("refreshOpener", "true");
        }

        @Override
        protected void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps) {
            // With no section no gwt properties are changed, matching modifyNormalNewUrl.
            final Section section = this.section(this.context);
            if (section == null) {
                return;
            }
            final GetPutProperty gwtFormDefaultsStore = AbstractFormLauncherViewAction.getGwtActionPropertiesFormDefaults(gwtActionProps);
            Project targetProject = section.getDefaultProjectForAdd();
            if (targetProject != null) {
                // The free project choice is removed in favour of a required project, so the gwt
                // form is fixed to the section's default project.
                gwtActionProps.removeProperty("project");
                SimpleProperties.saveInt(gwtActionProps, "project_required", targetProject.getId());
            }
            User assignee = section.getSearchTargetUser();
            if (assignee != null) {
                SimpleProperties.saveInt(gwtFormDefaultsStore.getNamespace("property"), "assigned", assignee.getId());
            }
            String topicStr = StringUtils.trimToNull(section.getLabelsForAdd());
            if (topicStr != null) {
                GetPutProperty gwtFormTagsStore = gwtFormDefaultsStore.getNamespace("tags");
                // A null key stores the labels directly in the tags namespace, and the projid
                // saved next to them sits in the same namespace.
                SimpleProperties.saveString(gwtFormTagsStore, null, topicStr);
                Project tagsProj = this.getTagsProject(section);
                if (tagsProj != null) {
                    SimpleProperties.saveInt(gwtFormTagsStore, "projid", tagsProj.getId());
                }
            }
            // The last argument tells setTemplate whether labels were added, which is true only
            // when the trimmed label string is not empty.
            setTemplate(gwtActionProps, section.getTemplateId(), topicStr != null);

            // set the html display according to the parent's getToolDisplayName()
            SimpleProperties.saveString(gwtActionProps, "html", super.getToolDisplayName());
            // Only when a main entry is being viewed does the form refresh the view after saving.
            if (this.context.getTractionView().getMainEntry() != null) {
                SimpleProperties.saveString(gwtActionProps, "onsave", "rv"); // if in articleview, refresh the view
            }

        }

        /**
         * Returns the project that tag links belong to, or null. A section project string that may
         * name a single project is resolved, and an invalid result gives null. Any other string
         * falls back to the section's own project.
         */
        private final Project getTagsProject(Section section) {
            // what project should tags links be marked as belonging to?
            final Project tagsProj;
            final String tagsProjName = section.getProj();
            if (AbstractEntryFormLauncherViewAction.mightBeSingleProjectNameOrId(tagsProjName)) {
                tagsProj = this.context.getSdkFactory().createProject(this.context, tagsProjName);
                if (!tagsProj.isValid()) {
                    return null;
                }
            } else {
                tagsProj = section.getProject();
            }
            return tagsProj;
        }

    }

    // only modifies NewArticle by redefining the display, and by extension createActionDisplay
    @Override
    public ViewActionDisplay createActionDisplay() {
        return new NewSectionDisplay();
    }
}
