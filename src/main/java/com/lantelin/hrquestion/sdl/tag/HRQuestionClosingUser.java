package com.lantelin.hrquestion.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.lantelin.hrquestion.HRQuestionUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

/**
 * Gets the user who closed the current hr question, if the current entry is an hr question.
 */
public class HRQuestionClosingUser extends AbstractUserTag {

    public HRQuestionClosingUser(Configuration config) { super(config); }

    /**
     * Gets a {@link User} object, or null if the current entry is not an hr question.
     */
    protected final User getUser (final Scope scope) {
        final Entry currentEntry = scope.getCurrentEntry();
        // The type check comes first so that the closing-user lookup only ever runs on an hr
        // question; any other entry gives null.
        if (HRQuestionUtil.isHrQuestion(currentEntry)) {
            return HRQuestionUtil.getHrQuestionClosingUser(currentEntry);
        } else {
            return null;
        }
    }

}
