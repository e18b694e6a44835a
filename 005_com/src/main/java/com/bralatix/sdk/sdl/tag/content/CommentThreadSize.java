/*
 * Prints the number of comments in the current entry's comment thread, or logs a missing-entry
 * warning and prints nothing.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CommentThreadSize extends Tag
{
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        final Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return;
        }

        out.print(entry.getCommentThread().getCount());
    }
}
