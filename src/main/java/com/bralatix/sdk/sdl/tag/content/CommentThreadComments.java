package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Iterate comments within the current comment thread. The thread is typically
 * set up by a {@link CommentThreadTag}. In entry mode all comments of the
 * thread are iterated, in item mode only the comments replying to the thread's
 * root item. When no comments are iterated, the {@code <None>} children are
 * evaluated.
 *
 * @see CommentThreadTag
 */
public class CommentThreadComments extends LoopTag {

    public CommentThreadComments(Configuration config) {
        super(config);
    }

    /**
     * A missing thread or item id gives an empty iterator, not null, so the loop simply does not
     * run and the <None> children still get the count of 0.
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {

        int loopCounter = 0;
        // A child scope, so setting the current entry per comment does not change the caller's
        // scope.
        Scope s = scope.create(this);

        EntryIterator iter = getEntryIterator(scope);
        if (iter != null) {

            // optionally store the iterator in a global variable
            String setVarName = getAttributeValue("set", scope);
            if (setVarName != null) {
                // The iterator is stored before the skip is applied. The variable shares the same
                // position as the loop.
                scope.setGlobalVariable(setVarName, iter);
            }

            // should we skip some items initially
            applySkipAttribute(scope, iter);

            int max = getMaxAttribute(scope);

            while (iter.hasNext()) {

                Entry e = iter.next();
                s.setCurrentEntry(e);

                // check if we should continue
                if (!shouldContinueLoop(loopCounter++, iter, s, max)) {
                    break;
                }

                // include the entry
                evalChildren(s, out);
            }

        }

        evalNones(loopCounter, s, out);

    }

    private final EntryIterator getEntryIterator(Scope scope) {

        CommentThread thread = scope.getCurrent(CommentThread.class);
        if (thread == null) {
            logMissingObjectWarning(scope, CommentThread.class);
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }

        // These variables are set by CommentThreadTag. Without it, item mode is assumed and the
        // item id is -1.
        if (SimpleProperties.loadBoolean(scope, CommentThreadTag.VAR_CURRENT_COMMENT_THREAD_ENTRY_MODE, false)) {
            // We are in entry mode, so we want to return all the comments.
            return thread.getComments();
        } else {
            // -1 marks that no item id was stored, because CommentThreadTag only stores one after
            // a non-empty item thread.
            int itemId = SimpleProperties.loadInt(scope, CommentThreadTag.VAR_CURRENT_COMMENT_THREAD_ITEM_ID, -1);

            // We are in item mode, so we only want to return the comments that
            // are replies to this item.
            if (itemId != -1) {
                return thread.getComments(itemId);
            } else {
                // no item id set up
                return EntryIterator.EMPTY_ENTRY_ITERATOR;
            }
        }
    }

}
