package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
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
 * Allows adding new entries in a view section
 * Makes use of context information inside the section
 *
 */
public class NewSectionArticle extends NewArticle
{
    /**
     * The adapter from View Action to View Section
     */
    public class NewSectionDisplay extends NewArticleDisplay
    {
        protected NewSectionDisplay(Context context)
        {
            super(context);
        }

        @Override
        public int showToolMode()
        {
            // Shown only when the scope has a current section that allows adding; no section or
            // getShowAdd false hides the tool.
            final Section sect = section(context);
            if (sect != null && sect.getShowAdd()) {
                // -1 shows the tool
                return -1;
            }
            else {
                return 0;
            }
        }

        @Override
        public String getToolDisplayName()
        {
            // start with default name
            String ret = i18n.core("Add");

            return ret;
        }

        /**
         * @param context
         *            the context or null to use this.context
         * @return the section associated with this action (via scope and
         *         context URL), or null
         */
        protected Section section(Context context)
        {
            // A null argument falls back to this display's own context.
            final Context tuse = ((context != null) ? context : this.context);
            final Scope scope = tuse.getCurrentScope();
            if (scope == null) {
                return null;
            }

            final Section ret = scope.getCurrentSection();
            return ret;
        }

        @Override
        protected EntryClass getEntryClass()
        {
            final Section sect = section(context);
            if (sect == null) {
                return null;
            }

            return sect.getEntryClass();
        }

        @Override
        protected void modifyNormalNewUrl(TractionUrl url)
        {
            final Section sect = section(context);
            // Without a section the URL is left wholly untouched, not even given the inherited
            // changes from super.
            if (sect == null) {
                return;
            }

            super.modifyNormalNewUrl(url);

            // project
            final Project sproj = sect.getDefaultProjectForAdd();
            if (sproj != null) {
                // The section's default project is applied without a permission check here, unlike
                // the GWT path in setDefaultProject.
                url.setProj(sproj.getKey());
            }

            // assigned-to field
            final User sectuser = sect.getSearchTargetUser();
            if (sectuser != null) {
                url.setParameter("edit_property_assigned", String.valueOf(sectuser.getId()));
            }

            // labels field
            final String topicStr = StringUtils.trimToNull(sect.getLabelsForAdd());
            // Labels that are blank after trimming are treated as absent, so edit_labels is never
            // set to an empty value.
            if (topicStr != null) {
                url.setParameter("edit_labels", topicStr);
            }

            // template to use for new-entry form
            final TractionId templateId = sect.getTemplateId();

            // The template parameters are added only when the id is present and valid; the new
            // form is laid over the loaded template.
            if (templateId != null && templateId.isValid()) {
                url.setParameter("form", "edit");
                url.setParameter("edit_action", EditFormParser.Action.LOAD_TEMPLATE.getValue());
                url.setParameter("edit_load_template_id", templateId.toString());
                url.setParameter("edit_superimpose_on_template", String.valueOf(true));
            }

            url.setParameter("refreshOpener", "true");
        }

        @Override
        protected void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps)
        {
            final Section sect = section(context);
            if (sect == null) {
                // Without a section no GWT properties are set at all, including the inherited
                // ones.
                return;
            }

            final GetPutProperty gwtFormDefaultsStore = AbstractFormLauncherViewAction.getGwtActionPropertiesFormDefaults(gwtActionProps);

            // project
            setDefaultProject(gwtActionProps, sect);

            // assigned-to field
            final User sectuser = sect.getSearchTargetUser();
            if (sectuser != null) {
                SimpleProperties.saveInt(gwtFormDefaultsStore.getNamespace("property"), "assigned", sectuser.getId());
            }

            // tags (topic) field
            final String topicStr = StringUtils.trimToNull(sect.getLabelsForAdd());
            if (topicStr != null) {
                final GetPutProperty gwtFormTagsStore = gwtFormDefaultsStore.getNamespace("tags");

                SimpleProperties.saveString(gwtFormTagsStore, null, topicStr);
                Project tagsProj = getTagsProject(sect);
                if (tagsProj != null) {
                    SimpleProperties.saveInt(gwtFormTagsStore, "projid", tagsProj.getId());
                }
            }

            // template to use for new-entry form
            setTemplate(gwtActionProps, sect.getTemplateId(), (topicStr != null));

            SimpleProperties.saveString(gwtActionProps, "html", super.getToolDisplayName());

            if (context.getTractionView().getMainEntry() != null) {
                // The client refreshes the view on save only when the view has a main entry.
                SimpleProperties.saveString(gwtActionProps, "onsave", "rv");
            }
        }

        private final void setDefaultProject(GetPutProperty gwtActionProps, final Section sect)
        {
            // if *required* project is specified, override any other definitions
            final Project sproj = sect.getRequiredProjectForAdd();
            if (sproj != null) {
                // The required project is written alongside any permitted default project below,
                // which can still set projid.
                gwtActionProps.removeProperty("project");
                SimpleProperties.saveInt(gwtActionProps, "project_required", sproj.getId());
            }

            final Project dproj = sect.getDefaultProjectForAdd();
            // The default project is applied only when the user may author in it.
            if (dproj != null && context.getSecurityManager().checkAuthorQ(dproj)) {
                // NOTE: we are checking permission here--not acting on this configuration property alone!

                // explicitly remove any project already set
                gwtActionProps.removeProperty("project");
                SimpleProperties.saveInt(gwtActionProps, "projid", dproj.getId());
            }
        }


        /**
         * @param sect
         *            current section
         * @return section.proj property value as a project if it looks like a project name or ID (null if that project is not valid); otherwise, section.getProject()
         *
         * @see AbstractEntryFormLauncherViewAction#mightBeSingleProjectNameOrId(String)
         */
        private final Project getTagsProject(final Section sect)
        {
            // getTagsProject returns null when the proj value looks like a project name or ID but
            // names no valid project; it does not fall back to the section's project.
            String humanReadableId = sect.getProj();

            if (AbstractEntryFormLauncherViewAction.mightBeSingleProjectNameOrId(humanReadableId)) {
                Project ret = context.getSdkFactory().createProject(humanReadableId);
                if (ret.isValid()) {
                    return ret;
                } else {
                    return null;
                }
            } else {
                return sect.getProject();
            }
        }
    }

    /**
     * Standard constructor for reflective configuration
     */
    public NewSectionArticle(Configuration config)
    {
        super(config);
    }

    @Override
    public ViewActionDisplay createActionDisplay(Context context)
    {
        return new NewSectionDisplay(context);
    }
}
