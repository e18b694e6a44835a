package com.bralatix.sdk.sdl.tag.content;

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
 * Sets the current {@link Entry} of a {@link Scope} to each {@link Entry}
 * from the set returned by {@link Item#getComments()} (However, if no {@link Item} is in the scope, a warning is logged).
 * This tag otherwise follows the usual looping behavior of {@link IteratorLoopTag}.
 * <br>
 * Before the loop, a {@link JournalRequest} is set on the {@link Scope} based on the scope's current
 * journal request. The journal request is copied from the scope, and its {@link JournalRequest#getVolume()
 * volume} is set as follows:
 * <ul>
 *     <li>based on {@link com.bralatix.sdk.query.QueryBuilder#applyVolume(JournalRequest, String) the attribute "volume"}
 *     (if present), or else</li>
 *     <li>the current volume if it is {@code 'n'} or {@code 'c'}, or else</li>
 *     <li>{@code 'c'}.</li>
 * </ul>
 */
@SuppressWarnings("squid:S2160") // equals & hashcode
public final class Comments extends IteratorLoopTag<Entry, EntrySet>
{
    /**
     * Works on a copy, so the scope's journal request is never changed by this call.
     */
    public static final JournalRequest getCommentsVolumeJournalRequest(final Scope scope, final String volume)
    {
        final JournalRequest jreq = scope.getCurrentJournalRequest().copy();

        if (volume == null) {
            // Volumes other than 'n' and 'c' fall back to 'c'; an explicit "volume" attribute
            // bypasses this rule.
            if (jreq.getVolume() != 'n' && jreq.getVolume() != 'c') {
                jreq.setVolume('c');
            }
        } else {
            QueryBuilder.applyVolume(jreq, volume);
        }

        return jreq;
    }

    /**
     * The volume attribute is read from the parent scope, as the comment loop's own scope has no
     * values set yet.
     */
    @Override
    protected final EntrySet getValues(final Scope parentScope, final Scope scope)
    {
        final Item item = parentScope.getCurrentItem();
        if (item == null) {
            logMissingObjectWarning(parentScope, Item.class);
            return null;
        }
        final JournalRequest jreq = getCommentsVolumeJournalRequest(parentScope, getAttributeValue("volume", parentScope));
        // hasComments() is checked first so that items without comments get an empty set at once
        // instead of a lazy lookup.
        if (item.hasComments()) {
            // the comments are realized lazily
            return DynamicEntrySet.createSimpleInstance(jreq, item::getComments);
        } else {
            return SimpleEntrySet.createEmptyInstance(jreq);
        }
    }

    @Override
    protected final void onBeforeLoop(Scope scope, EntrySet parentThingy)
    {
        // The loop scope's journal request comes from the returned set, which carries the request
        // built in getValues.
        scope.setCurrentJournalRequest(parentThingy.getJournalRequest());
    }

    @Override
    protected final void modifyScope(Scope scope, EntrySet parentThingy, Entry currentThingyThing, int index)
    {
        scope.setCurrentEntry(currentThingyThing);
    }
}
