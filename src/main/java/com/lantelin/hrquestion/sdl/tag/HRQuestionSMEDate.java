package com.lantelin.hrquestion.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.lantelin.hrquestion.HRQuestionUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;

/**
 * Gets the date on which the current hr question was assigned to an SME project, if the current
 * entry is an hr question.
 */
public final class HRQuestionSMEDate extends AbstractDateTag {

    public HRQuestionSMEDate(Configuration config) { super(config); }

    /**
     * Gets a {@link UTCDisplayDate} object, or null if the current entry is not an hr question.
     */
    public final UTCDisplayDate getUTCDisplayDate (final Scope scope) {
        final Entry currentEntry = scope.getCurrentEntry();
        // The date is read only for hr questions; any other entry, or no entry at all, gives null.
        if (HRQuestionUtil.isHrQuestion(currentEntry)) {
            return HRQuestionUtil.getSmeProjectApplicationDate(currentEntry);
        } else {
            return null;
        }
    }

}
