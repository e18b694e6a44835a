package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

/**
 * Base class for Included <tag> types that always return exactly one Item or none at all.
 *
 * @param attributes:
 *            tractionid: Traction ID of an Item or Entry to return.
 *            allowOtherVersion: if false (the default), only the specific requested version will be returned.
 *            If true, the latest version of the Entry/Item will be returned when appropriate.
 *            entryIdTitleItem: if true, return the title Item of an Entry. If false (the default), an Item ID is
 *            required.
 * @param childTagsPermitted: No.
 * @param iterable: No.
 * @param description: A tag that returns a specific Item or Entry, or nothing.
 */
public class SingleItemTag extends AbstractItemTag {

    public static final String ATTR_TRACTIONID = "tractionid";
    public static final String ATTR_ALLOW_OTHER_VERSION = "allowOtherVersion";
    public static final String ATTR_ENTRY_ID_TITLE_ITEM = "entryIdTitleItem";

    protected final static Entry.IdMatchResult getMatchResult(TractionId itemId, Entry entry) {
        // No current entry counts as no match, which sends getEntry down the NONE branch and loads
        // from the journal.
        if (entry == null) {
            return Entry.IdMatchResult.NO_MATCH;
        } else {
            return entry.checkIsAndHas(itemId);
        }
    }

    protected final static CJournalRequest fullVolumeJournalRequest(Scope scope) {
        // Copied so forcing full volume does not alter the scope's shared request.
        JournalRequest jreq = scope.getCurrentJournalRequest().copy();
        jreq.setVolume('n');
        return jreq;
    }

    protected final static Entry loadEntry(Scope scope, TractionId itemId) throws AuthenticationException, JournalException {
        // The item part is stripped because the journal loads whole entries; the item is picked
        // out afterwards.
        return scope.getContext().getJournal().getEntry(itemId.removeItem(), fullVolumeJournalRequest(scope));
    }

    public SingleItemTag(Configuration config) {
        super(config);
    }

    @Override
    protected final Item getItem(Scope scope) throws AuthenticationException, JournalException {

        // Null at any step (no ID, no entry) yields no Item rather than an error.
        TractionId itemId = getItemId(scope);
        if (itemId == null) {
            return null;
        }
        // The entry lookup uses the full item ID so that item availability is checked; loading
        // strips the item part.
        Entry entry = getEntry(scope, itemId);
        if (entry == null) {
            return null;
        }
        return entry.getItem(itemId);
    }

    protected final Entry getEntry(Scope scope, TractionId itemId) throws AuthenticationException, JournalException {

        Entry currentEntry = scope.getCurrentEntry();
        Entry.IdMatchResult matchResult = getMatchResult(itemId, currentEntry);
        Entry entry;

        switch (matchResult.is()) {
            case IDENTICAL:
                switch (matchResult.has()) {
                    case YES_AVAILABLE:
                        // The current Entry contains the requested Item, and it has not been modified since the current query was made:
                        // just return the current version.
                    {
                        entry = currentEntry;
                    }
                    break;
                    case YES_UNAVAILABLE:
                        // The current entry was loaded with summary mode on: reload it in full.
                    {
                        entry = currentEntry.reload(fullVolumeJournalRequest(scope));
                    }
                    break;
                    case YES_OTHER_VERSION:
                        // The current entry has been modified since the current query was made, and does not contain the Item:
                        // load and return the specific requested version.
                    {
                        entry = loadEntry(scope, matchResult.getAlternativeVersionSpecificId());
                    }
                    break;
                    case NO: entry = null; break;
                    // Every IdMatchResult value is handled above; this branch only fires if a new
                    // value is added.
                    default: throw new MatchException(null, null);
                }
                break;
                    
            case DIFFERENT_VERSION:
                switch (matchResult.has()) {
                    case YES_AVAILABLE:
                        // The exact version requested is not in the current Entry, but the latest version is
                        // (possibly because it the same as a more recent version, or because it was added before
                        // the current query was started).
                    {
                        // With allowOtherVersion the current, newer entry is accepted; otherwise
                        // the exact requested version is loaded.
                        entry = allowOtherVersion(scope) ? currentEntry : loadEntry(scope, matchResult.getAlternativeVersionSpecificId());
                    }
                    break;
                    case YES_UNAVAILABLE:
                        // The current entry was loaded with summary mode on: reload it in full.
                    {
                        entry = currentEntry.reload(fullVolumeJournalRequest(scope));
                    }
                    break;
                    case YES_OTHER_VERSION:
                        // The current entry does not contain the requested version or the latest version: load and return the requested version.
                    {
                        entry = loadEntry(scope, matchResult.getAlternativeVersionSpecificId());
                    }
                    break;
                    case NO:
                        // The current entry does not have the requested Entry.
                    {
                        entry = null;
                    }
                    break;
                    default: throw new MatchException(null, null);
                }
                break;
            case NONE:
                // The current entry is unrelated to the ID, so the requested version is loaded
                // directly.
                entry = loadEntry(scope, itemId);
                break;
            default: throw new MatchException(null, null);
        }
        return entry;
    }

    protected TractionId getItemId(Scope scope) {

        String idSpec = getAttributeValue(ATTR_TRACTIONID, scope);

        // Returns null for a blank, unparsable or non-item ID; an entry ID resolves only when
        // entryIdTitleItem is true, to its item 0.
        TractionId id = scope.getContext().getRapidSelector().parseTractionId(idSpec);
        if (id == null) {
            Debug.logWarning(Debug.sdl, null, "No " + ATTR_TRACTIONID + " attribute value?", scope);
            return null;
        } else if (!id.isValid()) {
            return null;
        } else if (id.isItem()) {
            return id;
        } else {
            // Without entryIdTitleItem an entry ID falls through to the warning below.
            if (getBooleanAttributeValue(ATTR_ENTRY_ID_TITLE_ITEM, scope)) {
                return id.getItemId(0);
            }
        }

        Debug.logWarning(Debug.sdl, null, id + " does not refer to an item", scope);
        return null;
    }

    protected boolean allowOtherVersion(Scope scope) {
        return getBooleanAttributeValue(ATTR_ALLOW_OTHER_VERSION, scope);
    }
}
