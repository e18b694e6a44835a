/*
 * Requires that a form's default labels name a project:* label of the target project, and fails
 * the form otherwise. The base tag chooses the target project and calls onProjectIdentified before
 * making that project the scope's current project. So a MessageException thrown here stops the
 * switch entirely, and a successful match leaves a current label name for the editor.
 */
package com.ralvelin.pm.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.tag.LabelNameTag;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A drop-in replacement for the plain on-form {@link ISProjectsEntryFormTag} that 
 * adds logic to force the project:* label into the editor.
 */
public final class PMOProjectFormTag extends ISProjectsEntryFormTag {
    
    public static final String PROJECT_LABEL_NAME_PREFIX = "project:";
    
    public PMOProjectFormTag(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected final void onProjectIdentified(Scope scope, Project targetProject) {
        GetProperty formProps = PropertyProvider.getCurrentGetProperty(scope);
        
        // the first project:* label of the target project among the form's default
        // labels becomes the current label name
        String defaultTags = SimpleProperties.loadTrimmedOrEmpty(formProps, "default_tags");
        String defaultProject = SimpleProperties.loadTrimmedOrEmpty(formProps, "default_ralvelin_project");
        // The two strings are joined only to test whether both are empty and to show in the
        // warning; each is still parsed on its own below.
        String defaultDefaultLabels = defaultTags + defaultProject;
        
        if (defaultDefaultLabels.isEmpty()) {
            throw new MessageException("project:* tag required for this form.");
        }
        
        try {
            List<LabelName> labelNames = new ArrayList<>();
            // Each non-empty string is parsed against the target project; for example, an empty
            // default_tags and a set default_ralvelin_project gives labels from that one string
            // alone.
            for (String labels : new String[] { defaultTags, defaultProject }) {
                if (!labels.isEmpty()) {
                    labelNames.addAll(scope.getContext().getRapidSelector().parseLabelNames(
                            labels, targetProject));
                }
            }
            // Only labels in the target project whose local name starts with project: qualify, and
            // list order (default_tags first) decides which one wins.
            Optional<? extends LabelName> projectLabelName = labelNames.stream()
                .filter(labelName -> targetProject.equals(labelName.getProject()))
                .filter(labelName -> labelName.getLocalName().startsWith(PROJECT_LABEL_NAME_PREFIX))
                .findFirst();
            if (projectLabelName.isPresent()) {
                LabelNameTag.setCurrentLabelName(scope, projectLabelName.get());
                return;
            }
        } catch (UnrecognizedLabelException ule) {
            // An unrecognized label is only logged, then falls through to the same
            // MessageException as finding no matching label.
            Debug.logWarning(Debug.sdltag, ule,
                    "Failed to recognize label names? '" + defaultDefaultLabels + "'");
        }
        
        throw new MessageException("project:* tag required for this form.");
    }

}
