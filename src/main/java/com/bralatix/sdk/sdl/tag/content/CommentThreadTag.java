package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Boolean tag with multiple purpose:
 * <ul>
 * <li>first it sets the current {@link CommentThread} depending on the current journal and
 * the {@code volume} attribute</li>
 * <li>second, it sets the current journal request.</li>
 * <li>third, it returns false, if the collapsed comment thread is absent (no comments at all or item
 * is not a root of the comment thread).</li>
 * </ul>
 *
 * The tag implements two modes of operation. In the entry mode, the full comment
 * thread of the current entry is set as the "current" comment thread. In the
 * item mode, only comments that are (indirect) replies to a certain comment are
 * included.
 */
public class CommentThreadTag extends BooleanScopeTag {

    public static final String ATTR_ENTRYMODE = "entrymode";
    public static final String VAR_CURRENT_COMMENT_THREAD_ENTRY_MODE = "current.CommentThread.EntryMode";
    public static final String VAR_CURRENT_COMMENT_THREAD_ITEM_ID = "current.CommentThread.ItemID";

    public static final class CommentThreadWithSourceObject<T> {

        private final T source;
        private final CommentThread thread;

        public CommentThreadWithSourceObject(T source, CommentThread thread) {
            this.source = source;
            this.thread = thread;
        }

        public final T getSource() {
            return source;
        }

        public final CommentThread getThread() {
            return thread;
        }
    }

    /**
     * Returns null, after logging a warning, when there is no current entry. Callers must check
     * for null.
     */
    public static final CommentThreadWithSourceObject<Entry> getEntryModeCommentThread(Tag tag, Scope scope) {
        Entry entry = scope.getCurrentEntry();

        if (entry == null) {
            tag.logMissingObjectWarning(scope, Entry.class);
            return null;
        }

        return new CommentThreadWithSourceObject<>(entry, getCommentThread(tag, scope, entry));
    }

    public static final CommentThreadWithSourceObject<Item> getItemModeCommentThread(Tag tag, Scope scope) {
        Item threadRootItem = scope.getCurrentItem();

        if (threadRootItem == null) {
            tag.logMissingObjectWarning(scope, Item.class);
            return null;
        }

        // A synthetic item gives null without a warning. The tag then evaluates to false.
        if (threadRootItem.isSynthetic()) {
            // No replies below a synthetic item
            return null;
        }

        return new CommentThreadWithSourceObject<>(threadRootItem, getCommentThread(tag, scope, threadRootItem));
    }

    public static final CommentThread getCommentThread(Tag tag, Scope scope, Entry entry) {
        return entry.getCommentThread(getJournalRequestForThread(tag, scope));
    }

    public static final CommentThread getCommentThread(Tag tag, Scope scope, Item threadRootItem) {
        // The thread belongs to the item's entry. Narrowing to the item happens later through the
        // item id.
        return threadRootItem.getEntry().getCommentThread(getJournalRequestForThread(tag, scope));
    }

    public static final JournalRequest getJournalRequestForThread(Tag tag, Scope scope) {
        return Comments.getCommentsVolumeJournalRequest(scope, tag.getAttributeValue("volume", scope));
    }

    public CommentThreadTag(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        final CommentThread cthread;

        if (entryMode(scope)) {
            // The mode flag is written before any early return, so CommentThreadComments sees the
            // mode even when this tag is false.
            scope.putBooleanProperty(VAR_CURRENT_COMMENT_THREAD_ENTRY_MODE, true);
            CommentThreadWithSourceObject<Entry> threadWithEntry = getEntryModeCommentThread(this, scope);

            if (threadWithEntry != null) {
                cthread = threadWithEntry.getThread();
                // The journal request is set even when the thread turns out empty and the tag
                // returns false.
                scope.setCurrentJournalRequest(threadWithEntry.getSource().getJournalRequest());

                // do not return true if no posted comment
                if (cthread.isEmpty()) {
                    return false;
                }
            } else {
                cthread = null;
            }
        } else {
            scope.putBooleanProperty(VAR_CURRENT_COMMENT_THREAD_ENTRY_MODE, false);
            CommentThreadWithSourceObject<Item> threadWithItem = getItemModeCommentThread(this, scope);

            if (threadWithItem != null) {
                cthread = threadWithItem.getThread();
                Item sourceItem = threadWithItem.getSource();
                int itemId = sourceItem.getId();
                scope.setCurrentJournalRequest(sourceItem.getEntry().getJournalRequest());

                // do not return true if no posted comment
                if (cthread.isEmpty(itemId)) { // Nota bene: differs from the check above.
                    return false;
                }

                // Backsetup to know where we are in the loop.
                scope.putIntProperty(VAR_CURRENT_COMMENT_THREAD_ITEM_ID, itemId);
            } else {
                cthread = null;
            }
        }
        if (cthread == null) {
            return false;
        }

        // Published only when true, so a thread from an earlier evaluation may remain current
        // after a false result.
        scope.setCurrent(CommentThread.class, cthread);
        return true;
    }

    protected boolean entryMode(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_ENTRYMODE, scope, null), false);
    }

}
