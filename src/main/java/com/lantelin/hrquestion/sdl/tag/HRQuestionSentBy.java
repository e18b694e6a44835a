package com.lantelin.hrquestion.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.lantelin.hrquestion.HRQuestionUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the reply-to mail address of the user who sent the current entry, if there is one.
 */
public final class HRQuestionSentBy extends Tag {

    public HRQuestionSentBy(Configuration config) { super(config); }

    /**
     * Prints an email address.
     */
    public final void eval (final Scope scope, final PrintWriter out)
        throws IOException
    {
        final Entry entry = scope.getCurrentEntry();
        // With no current entry nothing is printed, not even an empty string.
        if (entry == null) {
            return;
        }

        final String replyToAddr = HRQuestionUtil.getReplyToAddress(entry);
        // Both null and empty addresses print nothing, so the tag's output is either a full
        // address or blank.
        if (replyToAddr != null && replyToAddr.length() > 0) {
            out.print(replyToAddr);
        }
    }

}
