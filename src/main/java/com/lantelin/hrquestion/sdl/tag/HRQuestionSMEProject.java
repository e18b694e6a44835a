package com.lantelin.hrquestion.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.lantelin.hrquestion.HRQuestionUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * Gets the SME project to which the current hr question has been routed, if any.
 */
public final class HRQuestionSMEProject extends AbstractProjectTag {

    public HRQuestionSMEProject(Configuration config) { super(config); }

    /**
     * Gets a {@link Project} representing the SME project to which the entry has been routed,
     * or null if the current entry is not an hr question.
     */
    protected final Project getProject (final Scope scope) {
        final Entry currentEntry = scope.getCurrentEntry();
        if (HRQuestionUtil.isHrQuestion(currentEntry)) {
            // The context is passed along because resolving the SME project needs it, unlike the
            // user and date lookups.
            return HRQuestionUtil.getSmeProject(scope.getContext(), currentEntry);
        } else {
            return null;
        }
    }

}
