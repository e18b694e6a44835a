package com.bralatix.sdk.token;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;

/**
 * Control token for a single label
 *
 */
public interface LabelToken extends Token {

    /**
     * The label this token controls.
     */
    LabelName getLabelName();

    String getRapidSelectorFormattedLabel(Project project);
}
