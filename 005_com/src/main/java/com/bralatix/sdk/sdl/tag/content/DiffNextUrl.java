/*
 * Prints a diff URL from the current entry's version to the next visible version in its history
 * ids. Later versions the context can't see are skipped, and nothing is printed if no visible
 * version follows.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.SortedSet;

/*
 *	Creates a diffurl="" value to go to the next diff available for this entry
 */
public class DiffNextUrl extends Tag
{

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        final Entry entry = scope.getCurrentEntry();
        final SortedSet<? extends TractionId> ids = entry.getHistoryIds();
        final TractionId origId = entry.getTractionId();

        TractionId destId = null;
        boolean found = false;

        // Walks the ids in the sorted set's order, and the first visible id after the current one
        // wins. Example: with ids A,B,C, current A and B invisible, the result is C. If the
        // current id is last or absent, destId stays null.
        for (final TractionId aid : ids) {
            if (aid.equals(origId)) {
                found = true;
            } else if (found) {
                destId = aid;
                if (!destId.isVisible(scope.getContext())) {
                    destId = null;
                } else {
                    break;
                }
            }
        }

        if (destId != null) {
            // The current id is passed first and the following id second.
            out.print(scope.getCurrentUrlGenerator().diff(origId, destId));
        }
    }
}
