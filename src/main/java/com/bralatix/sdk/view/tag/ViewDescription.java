/*
 * Decides whether the view has a description and publishes it as the "description" variable. A
 * "viewdescription" property on the view assembly wins outright. Otherwise, only when the URL has
 * no handler, a description is derived: from the single project for news-page views, or from the
 * first label for topic view types. A non-empty derived description also sets the scope's current
 * project, and for labels the current label name.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.tag.LabelNameTag;

import java.util.SequencedSet;

import org.apache.commons.lang3.StringUtils;

public class ViewDescription extends BooleanScopeTag {

    public static final String VIEW_DESCRIPTION_PROPERTY_NAME = "viewdescription";
    public static final String VIEW_DESCRIPTION_VARIABLE_NAME = "description";

    public static final String NEWS_PAGE_VIEW_TYPE = "np";
    /**
     * The pipe delimiters make the check an exact token match. Type "cat" tests "|cat|" and
     * matches, while "ca" tests "|ca|" and does not.
     */
    public static final String TOPIC_VIEW_TYPES = "|cat|addcat|addcatpresent|remcat|remcatgone|";

    public ViewDescription(Configuration configuration) {
        super(configuration);
    }

    @Override
    public boolean isTrue(Scope scope) {

        final Context context = scope.getContext();

        String description = null;

        final String staticdescription = context.getViewAssembly().getConfiguration().getProperty(VIEW_DESCRIPTION_PROPERTY_NAME);
        // Any non-null property, even an empty one, is used as-is and skips derivation.
        if (staticdescription == null) {

            final CTractionUrl url = context.getUrl();

            // A non-blank handler skips derivation entirely, so the tag is false unless the
            // property was set.
            if (StringUtils.isBlank(url.getHandler())) {

                final String type = url.getType();
                String setupDescription = null;

                if (NEWS_PAGE_VIEW_TYPE.equals(type)) {

                    final CJournalRequest jrequest = context.getDefaultJournalRequest();
                    if (jrequest.isSingleProject()) {
                        final Project onlyProject = jrequest.getOnlyProject();
                        setupDescription = onlyProject.getDescription(context);
                        // An empty project description counts as none, and then the current
                        // project is not changed.
                        if ("".equals(setupDescription)) {
                            setupDescription = null;
                        } else {
                            scope.setCurrentProject(onlyProject);
                        }
                    }

                } else if (TOPIC_VIEW_TYPES.contains("|" + type + "|")) {
                    final SequencedSet<? extends LabelName> labelnames = context.getUrl().getLabelNames();
                    // only do one label set, this may need to change
                    if (!labelnames.isEmpty()) {
                        // Only the first label, in the set's order, is considered; an invalid
                        // first label yields no description.
                        final LabelName first = labelnames.getFirst();
                        if (first.isValid()) {
                            setupDescription = first.getDescription(scope.getCurrentJournalRequest());
                            if ("".equals(setupDescription)) {
                                setupDescription = null;
                            } else {
                                // if we do more than one labelnames, this may be a problem if we cover more than one project
                                scope.setCurrentProject(first.getProject());
                                LabelNameTag.setCurrentLabelName(scope, first);
                            }
                        }
                    }

                }
                if (setupDescription != null) {
                    description = setupDescription;
                }
            }
        } else {
            description = staticdescription;
        }

        if (description != null) {
            scope.setVariable(VIEW_DESCRIPTION_VARIABLE_NAME, description);
        }

        // The tag is true exactly when a description was found and published.
        return description != null;
    }

}
