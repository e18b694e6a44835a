package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * This tag makes a non-empty {@link CommentThread} the current {@code CommentThread} of the {@link Scope}.
 * <p>
 * By default, i.e. when the attribute {@link #ATTR_ENTRYMODE} is not specified or is evaluated to {@code false},
 * the {@code CommentThread} is the thread of the {@code Entry} owning the current {@link Item} in the {@code Scope},
 * it must not be empty at that {@code Item}, and the {@link #VAR_CURRENT_COMMENT_THREAD_ITEM_ID} variable is set on
 * the {@code Scope} to the {@code Item}'s {@link Item#getId() id}. When the attribute {@link #ATTR_ENTRYMODE} is
 * evaluated to {@code true}, the {@code CommentThread} is the thread of the current {@link Entry} in the {@code Scope}.
 * The {@link #VAR_CURRENT_COMMENT_THREAD_ENTRY_MODE} variable is set on the {@code Scope} to the mode in use.
 * <p>
 * When a source object is found, the journal request of the {@code Scope} is set to the journal request of its
 * {@code Entry}. The thread itself is requested with the journal request from
 * {@link Comments#getCommentsVolumeJournalRequest(Scope, String)}.
 *
 * @see Comments
 */
public class CommentThreadTag extends BooleanScopeTag
{
    public static final String ATTR_ENTRYMODE = "entrymode";

    public static final String VAR_CURRENT_COMMENT_THREAD_ENTRY_MODE = "current.CommentThread.EntryMode";
    public static final String VAR_CURRENT_COMMENT_THREAD_ITEM_ID = "current.CommentThread.ItemID";

    /**
     * Pairs a thread with the Entry or Item it was looked up from, so the caller can reach the
     * source's journal request and id.
     */
    public static final class CommentThreadWithSourceObject<T>
    {
        private final T source;
        private final CommentThread thread;

        public CommentThreadWithSourceObject(T source, CommentThread thread)
        {
            this.source = source;
            this.thread = thread;
        }

        public final T getSource()
        {
            return this.source;
        }

        public final CommentThread getThread()
        {
            return this.thread;
        }
    }

    /**
     * Returns null, after logging a warning, when the scope has no current entry.
     */
    public static final CommentThreadWithSourceObject<Entry> getEntryModeCommentThread(final Tag tag, final Scope scope)
    {
        final Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            tag.logMissingObjectWarning(scope, Entry.class);
            return null;
        }

        return new CommentThreadWithSourceObject<Entry>(entry, entry.getCommentThread(getJournalRequestForThread(tag, scope)));
    }

    /**
     * Returns null when there is no current item, which logs a warning, or when the item is
     * synthetic, which logs none.
     */
    public static final CommentThreadWithSourceObject<Item> getItemModeCommentThread(final Tag tag, final Scope scope)
    {
        final Item threadRootItem = scope.getCurrentItem();
        if (threadRootItem == null) {
            tag.logMissingObjectWarning(scope, Item.class);
            return null;
        } else if (threadRootItem.isSynthetic()) {
            // synthetic items are skipped without a warning
            return null;
        }

        return new CommentThreadWithSourceObject<Item>(threadRootItem, getCommentThread(tag, scope, threadRootItem));
    }

    /**
     * Returns the {@link CommentThread} of the specified {@link Entry}, requested with the
     * {@link #getJournalRequestForThread(Tag, Scope) journal request for thread}.
     *
     * @param tag the tag from which this thread is produced (for logging purposes)
     * @param scope the current context in which this thread was produced
     * @param entry the entry
     */
    public static final CommentThread getCommentThread(final Tag tag, final Scope scope, final Entry entry)
    {
        return entry.getCommentThread(getJournalRequestForThread(tag, scope));
    }

    /**
     * Returns the {@link CommentThread} of the {@link Entry} owning the specified {@link Item}.
     *
     * @param tag the tag from which this thread is produced (for logging purposes)
     * @param scope the current context in which this thread was produced
     * @param threadRootItem the item to use as the comment root
     */
    public static final CommentThread getCommentThread(final Tag tag, final Scope scope, final Item threadRootItem)
    {
        // The thread belongs to the item's entry; the item only chooses which part of the thread
        // is tested for emptiness.
        return threadRootItem.getEntry().getCommentThread(getJournalRequestForThread(tag, scope));
    }

    /**
     * Returns the journal request used to request {@link CommentThread}s for the specified tag, based on its
     * "volume" attribute.
     *
     * @see Comments#getCommentsVolumeJournalRequest(Scope, String)
     * @see #getCommentThread(Tag, Scope, Entry)
     * @see #getCommentThread(Tag, Scope, Item)
     * @param tag the tag from which this thread is produced
     * @param scope the current context in which this thread was produced
     */
    public static final JournalRequest getJournalRequestForThread(final Tag tag, final Scope scope)
    {
        // A null "volume" attribute falls back to the scope's current volume, or to 'c'.
        return Comments.getCommentsVolumeJournalRequest(scope, tag.getAttributeValue("volume", scope));
    }

    @Override
    public final boolean isTrue(final Scope scope)
    {
        // A null thread at the end means the body is skipped and the current CommentThread of the
        // scope is left unchanged.
        CommentThread thread;
        if (entryMode(scope)) {
            // The mode flag is set before the lookup, so it is present even when the tag evaluates
            // to false.
            scope.putBooleanProperty(VAR_CURRENT_COMMENT_THREAD_ENTRY_MODE, true);
            final CommentThreadWithSourceObject<Entry> threadWithEntry = getEntryModeCommentThread(this, scope);
            if (threadWithEntry == null) {
                thread = null;
            } else {
                thread = threadWithEntry.getThread();
                // The journal request is switched to the source entry's own request even when its
                // thread turns out empty.
                scope.setCurrentJournalRequest(threadWithEntry.getSource().getJournalRequest());
                if (thread.isEmpty()) {
                    thread = null;
                }
            }
        } else {
            scope.putBooleanProperty(VAR_CURRENT_COMMENT_THREAD_ENTRY_MODE, false);
            final CommentThreadWithSourceObject<Item> threadWithItem = getItemModeCommentThread(this, scope);
            if (threadWithItem == null) {
                thread = null;
            } else {
                thread = threadWithItem.getThread();
                final Item sourceItem = threadWithItem.getSource();
                final int itemId = sourceItem.getId();
                scope.setCurrentJournalRequest(sourceItem.getEntry().getJournalRequest());
                // In item mode emptiness is judged at the item id, so a thread with comments only
                // under other items still counts as empty here.
                if (thread.isEmpty(itemId)) {
                    thread = null;
                } else {
                    // The item id variable is set only when the thread is non-empty at that item;
                    // otherwise a value from an outer scope remains.
                    scope.putIntProperty(VAR_CURRENT_COMMENT_THREAD_ITEM_ID, itemId);
                }
            }
        }

        if (thread == null) {
            return false;
        }

        scope.setCurrent(CommentThread.class, thread);
        return true;
    }

    /**
     * Returns whether the thread tag is in entry mode -- where the {@code Entry}'s thread is returned (as opposed to the
     * {@code Item}-based comment thread see {@link #ATTR_ENTRYMODE}.)
     * @param scope the current context to interpret the result in
     */
    protected boolean entryMode(final Scope scope)
    {
        // The attribute is absent by default, which selects item mode.
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_ENTRYMODE, scope, null), false);
    }
}
