/*
 * Prints the summary text that TimerTag.eval accumulates for a named timer, but only while timing
 * debug output is enabled.
 */
package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Displays the summary of timers.
 */
public class TimerSummary extends Tag {

    @Override
    public void eval(final Scope scope, final PrintWriter output) throws IOException {
        if (!Debug.timing.enabled()) {
            // quick check to bail immediately when timing output is disabled
            return;
        }

        // This falls back to the same default name that the timer tags use, so the two match
        // without an explicit name attribute.
        final String timername = getAttributeValue(TimerTag.ATTR_TIMER_NAME, scope, TimerTag.DEFAULT_TIMER_NAME);

        final Object summary = scope.getGlobalVariable(timername + TimerTag.TIMER_SUMMARY_VARIABLE_NAME_SUFFIX);
        // The summary is absent until some timer with output has run under this name.
        if (summary != null) {
            output.print(summary);
        }
    }

}
