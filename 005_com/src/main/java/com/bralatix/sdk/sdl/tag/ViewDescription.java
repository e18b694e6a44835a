package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns the view description if one is available.  Set the view
 * description property for static views or we'll try and do our best to
 * figure it out automatically for some dynamic views.
 *
 * Returns true if the view has a description, false otherwise.
 *
 * <sdl:viewDescription/>
 *
 *      description - only when returned true; view description
 *      current.Project
 * @see LabelName
 */
public class ViewDescription extends BooleanScopeTag {
    public ViewDescription(Configuration config) {
        super(config);
    }


    /**
     * The view description property.
     */
    public static final String VIEW_DESCRIPTION_PROPERTY_NAME = "viewdescription";

  /**
   * The variable holding the description.
   */
  public static final String VIEW_DESCRIPTION_VARIABLE_NAME = "description";

    /**
     * As you might guess, used for NEWSPAGES
     */
    public static final String NEWS_PAGE_VIEW_TYPE = "np";

    /**
     * '|'-delimited list of the topic view types.
     */
    public static final String TOPIC_VIEW_TYPES = "|cat|addcat|addcatpresent|remcat|remcatgone|";


    /**
     * {@inheritDoc}
     */
    public boolean isTrue(Scope scope) {
        // An explicit viewdescription property wins over every automatic guess.
        Context context = scope.getContext();
        String description = null;

        // if we really explicity know the view name, we can use that
        String staticdescription = context.getViewAssembly().getConfiguration().getProperty(VIEW_DESCRIPTION_PROPERTY_NAME);
        // Automatic guessing applies only to news pages and topic views on URLs without a handler.
        if (staticdescription == null) {
          // take a swing at NEWSPAGES/TOPICS specific cases

          CTractionUrl url = context.getUrl();

          // ignore URLs that have a handler
          if (url.getHandler() == null || "".equals(url.getHandler())) {
            String type = url.getType();

            String setupdescription = null;

            // Uses a project's description only when exactly one valid project is requested.
            if (NEWS_PAGE_VIEW_TYPE.equals(type)) {
              // We expect to be either null or to have 1
              // project.

              Project[] projects = context.getDefaultJournalRequest().getProjects();

              // use the description from the project if it is valid
              if (projects != null && projects.length == 1 && projects[0].isValid()) {
                // An empty description counts as none, and in that case the current project is not
                // set.
                setupdescription = projects[0].getDescription(context);
                if ("".equals(setupdescription)) {
                    setupdescription = null;
                } else {
                    // set the current project that was found if the description
                    // was found
                    ProjectTag.setCurrentProject(scope, projects[0]);
                }
              }
            } else if (TOPIC_VIEW_TYPES.indexOf('|' + type + '|') != -1) {
              LabelName[] labelnames = context.getUrl().getLabelNames();
              // As with projects, only a single valid label name is used.
              if (labelnames != null && labelnames.length == 1 && labelnames[0].isValid()) {
                setupdescription = labelnames[0].getDescription();
                if ("".equals(setupdescription)) {
                    setupdescription = null;
                } else {
                    // set the current project and labelname if found
                    ProjectTag.setCurrentProject(scope, labelnames[0].getProject());
                    LabelNameTag.setCurrentLabelName(scope, labelnames[0]);
                }
              }

            }

            if (setupdescription != null) {
                description = setupdescription;
            }
          }
        } else {
            // use an explicit description
            description = staticdescription;
        }


        // The variable is set only on success, so on false it keeps any earlier value.
        if (description != null) {
          scope.setVariable(VIEW_DESCRIPTION_VARIABLE_NAME, description);
        }

        return description != null;
    }





}
