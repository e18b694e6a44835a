package com.lantelin.hrquestion.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.lantelin.hrquestion.HRQuestionUtil;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import tsi.sdk.data.FormSdlUtil;

/**
 * Returns 'true' or 'false' based on whether or not the edit form should include or omit the
 * reply-to address of the hr question being edited.
 */
public final class HRQuestionFormShowReplyTo extends BooleanTag {

    public HRQuestionFormShowReplyTo(Configuration config) { super(config); }

    /**
     * Gets 'true' if the edited hr question has a reply-to property, or 'false' if it does not.
     * <p>
     * Defaults to 'true' if there is no edit target.
     * </p>
     */
    public boolean isTrue(final Scope scope) {
        final TractionId replySubjectEntryId = FormSdlUtil.getEditTargetId(this, scope);
        if (replySubjectEntryId == null) {
            // No entry is being edited.
            return true;
        }
        // Null here means the edited entry has no reply-to property, so the form omits the
        // reply-to field.
        final String hrquestion =
            HRQuestionUtil.getReplyToAddressEntryProperty(
                scope.getContext(), scope.getCurrentJournalRequest(), replySubjectEntryId);
        if (hrquestion == null) {
            return false;
        }
        return true;
    }

}
