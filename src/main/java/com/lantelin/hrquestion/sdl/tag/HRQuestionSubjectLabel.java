package com.lantelin.hrquestion.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.lantelin.hrquestion.HRQuestionUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Makes the subject label of the current hr question the current label.
 */
public final class HRQuestionSubjectLabel extends BooleanScopeTag {

    public HRQuestionSubjectLabel(Configuration config) { super(config); }

    /**
     * True if the current entry is an hr question with a subject label, which then becomes the
     * current label; false otherwise.
     */
    public final boolean isTrue (final Scope scope) {

        final Entry entry = scope.getCurrentEntry();
        // The label becomes the current label only when both checks pass; otherwise the scope
        // keeps its current label.
        if (!HRQuestionUtil.isHrQuestion(entry)) {
            return false;
        }

        final Label label = HRQuestionUtil.getHrQuestionSubjectLabel(entry);
        if (label == null) {
            return false;
        }

        scope.setCurrentLabel(label);
        return true;
    }
}
