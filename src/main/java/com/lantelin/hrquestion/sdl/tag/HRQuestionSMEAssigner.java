package com.lantelin.hrquestion.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.lantelin.hrquestion.HRQuestionUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

/**
 * Gets the user who assigned the current hr question to an SME project, if the current entry
 * is an hr question.
 */
public final class HRQuestionSMEAssigner extends AbstractUserTag {

    public HRQuestionSMEAssigner(Configuration config) { super(config); }

    /**
     * Gets a {@link User} object, or null if the current entry is not an hr question.
     */
    protected final User getUser (final Scope scope) {
        final Entry currentEntry = scope.getCurrentEntry();

        // Only hr questions carry an SME assignment, so other entries get null instead of reaching
        // the lookup.
        if (HRQuestionUtil.isHrQuestion(currentEntry)) {
            return HRQuestionUtil.getSmeProjectAssigner(currentEntry);
        } else {
            return null;
        }
    }

}
