package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Integer tag printing the depth of the comment
 * thread of the current entry.
 *
 * @see CommentThread#getDepth()
 */
public final class CommentThreadDepth extends Tag {

    public CommentThreadDepth(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {

        // is there a current parent entry
        Entry entry = scope.getCurrentEntry();

        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return;
        }

        CommentThread cthread = entry.getCommentThread();

        // Prints nothing and only logs when there is no current entry.
        out.print(cthread.getDepth());
    }

}
