/*
 * Mirrors the next-diff tag but searches backwards for the nearest earlier visible version in the
 * entry's history ids. It prints a diff URL only when one is found.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class DiffPrevUrl extends Tag
{

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        final Entry entry = scope.getCurrentEntry();
        final TractionId[] ids = entry.getHistoryIds().toArray(TractionId[]::new);

        TractionId destId = null;
        final TractionId origId = entry.getTractionId();
        boolean found = false;

        // Scans the array from the end, so ids after the current one are passed over and the first
        // visible id before it is chosen.
        for (int i = ids.length - 1; i >= 0; i--) {
            if (ids[i].equals(origId)) {
                found = true;
            } else if (found) {
                destId = ids[i];
                if (!destId.isVisible(scope.getContext())) {
                    destId = null;
                } else {
                    break;
                }
            }
        }

        if (destId != null) {
            // The earlier id goes first here, the reverse of the next-diff tag.
            out.print(scope.getCurrentUrlGenerator().diff(destId, origId));
        }
    }
}
