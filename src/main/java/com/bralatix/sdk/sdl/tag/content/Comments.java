package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DynamicEntrySet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

/**
 * Loop through all the comments of an item.
 * <p>
 *
 * The {@code volume} attribute lets you choose the comments volume.
 * <p>
 * If not specified, it defaults to the comments volume unless the current
 * journal request is already set to volume "n" or to "c" in which case the
 * respective volume "n" or "c" is used without change.
 * 
 */
public final class Comments extends IteratorLoopTag<Entry, EntrySet> {

    public Comments(Configuration config) {
        super(config);
    }

    /**
     * The default values is 'c' unless the current JournalRequest is set to 'n'
     * or to 'c'.
     * 
     */
    public static final JournalRequest getCommentsVolumeJournalRequest(Scope scope, String volume) {
        // Copied so that changing the volume does not alter the scope's current request.
        JournalRequest jreq = scope.getCurrentJournalRequest().copy();

        if (volume == null) {
            if (jreq.getVolume() != 'n' && jreq.getVolume() != 'c') {
                jreq.setVolume('c');
            }
        } else {
            QueryBuilder.applyVolume(jreq, volume);
        }
        return jreq;
    }

    @Override
    protected final EntrySet getValues(Scope scope, Scope localScope) {
        // from the current_item, we need to get its comments as Entries
        Item item = scope.getCurrentItem();
        if (item == null) {
            logMissingObjectWarning(scope, Item.class);
            return null;
        }

        // we return a specific JournalRequest in order to distinguish between
        // the independent tags
        // implementation.
        JournalRequest jreq = getCommentsVolumeJournalRequest(scope, getAttributeValue("volume", scope));

        // Comments are fetched lazily through item::getComments. An item without comments gets an
        // empty set with the same request.
        if (item.hasComments()) {
            return DynamicEntrySet.createSimpleInstance(jreq, item::getComments);
        }

        return SimpleEntrySet.createEmptyInstance(jreq);
    }

    @Override
    protected final void onBeforeLoop(Scope scope, EntrySet comments) {
        // Nested tags then see this comments volume as the current journal request.
        scope.setCurrentJournalRequest(comments.getJournalRequest());
    }

    @Override
    protected final void modifyScope(Scope scope, EntrySet set, Entry comment, int counter) {
        scope.setCurrentEntry(comment);
    }

}
