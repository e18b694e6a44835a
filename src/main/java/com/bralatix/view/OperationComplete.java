package com.bralatix.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlUtil;

import java.io.IOException;

/**
 * This is a utility designed to show a message after a user has
 * performed some simple operation, like removing a label or sending a
 * note reply.
 */
public class OperationComplete {

    /**
     * If this flag is set, then the application will reload the
     * containing page (i.e., where the link came from) after closing,
     * if there is a potential issue with the page being out of date
     * (e.g., if they removed a label from an entry)
     */
    public static final int FLAG_REFRESH_OPENER = 1 << 0;

    /**
     * If this flag is set, then the application should not show an
     * option to close the browser window
     */
    public static final int FLAG_NO_CLOSE_BUTTON = 1 << 1;

    /**
     * Displays the operation complete page with the indicated
     * parameters
     *
     * @param context Usually just context (or context root)
     * @param htmltitle The page title
     * @param message The indicated message (w/plain text)
     * @param flags The flags control some behaviors
     * @param duration The duration to show the success message
     *
     * @throws IOException if writing the page fails
     */
    public static final void display(final Context context,
                                     final String htmltitle,
                                     final String message,
                                     final int    flags,
                                     final int    duration) throws IOException {

        // Evaluates the named SDL block and writes it to the context writer; variables set here
        // are visible to that block.
        SdlUtil.evalRootBlock(context, "com.bralatix.sdl.all.operationcomplete", (Scope scope) -> {
            scope.setVariable("htmltitle", htmltitle);
            scope.setVariable("message", message);

            // Flags reach the template as the strings "true" or "false". The close button flag is
            // inverted: setting it yields close="false".
            scope.setVariable("reload", isSet(FLAG_REFRESH_OPENER, flags) ? "true" : "false");
            scope.setVariable("close", isSet(FLAG_NO_CLOSE_BUTTON, flags) ? "false" : "true");

            // Duration is passed through as text unchanged, with no range check.
            scope.setVariable("duration", String.valueOf(duration));
        }, context.getWriter());

    }

    ////////////////////////////////////////

    /**
     * Utility method to determine if a flag is set.
     */
    public static final boolean isSet(int flag, int flags) {
        // True when any bit of flag is set in flags. With flags 3 and FLAG_NO_CLOSE_BUTTON (2) the
        // result is true.
        return ((flags & flag) != 0);
    }

}
